package com.jalvilia.rapiddeploy.domain.task.xjc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * A branch of a conditional task: the tasks run when its condition holds.
 */
public class MvCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlAttribute
    private String name;

    /**
     * Task elements of this condition, in file order; the list is empty when there are none.
     */
    @XmlElement(name = "task")
    private List<MvTask> task = new ArrayList<>();

    public List<MvTask> getTask() {
        return task;
    }
}
