/*
 * Target-specific subtasks of an orchestration task: the required name attribute holds the target
 * name, and each nested task element becomes one item of the live list getTask returns.
 */
package com.jalvilia.rapiddeploy.domain.task.xjc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * The tasks a task runs only for one target (server.environment.application).
 */
public class MvTarget implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(required = true)
    private String name;

    @XmlElement(name = "task")
    private List<MvTask> task = new ArrayList<>();

    public String getName() {
        return name;
    }

    public List<MvTask> getTask() {
        return task;
    }
}
