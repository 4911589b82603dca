/*
 * One node of the orchestration task tree: the class attribute names the task class to run, and
 * parameter and entry elements feed it. Target and condition elements each hold further MvTask
 * lists, so tasks nest recursively. Children are written in the propOrder sequence, with
 * parameters first and conditions last, each as repeated elements without a wrapper.
 */
package com.jalvilia.rapiddeploy.domain.task.xjc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * A task of the orchestration: the task class to run, its parameters and entries, and the tasks it
 * runs per target or per condition.
 */
@XmlType(propOrder = {"parameter", "entry", "target", "condition"})
public class MvTask implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlAttribute
    private String name;

    // Mapped to clazz because class cannot be a Java field name; the XML attribute is still class.
    @XmlAttribute(name = "class", required = true)
    private String clazz;

    @XmlAttribute
    private String category;

    // A string, not a boolean; it stays "true" when the attribute is absent, since the initializer
    // runs before JAXB fills the fields.
    @XmlAttribute
    private String active = "true";

    // Null until set; setOrder takes a primitive int and boxes it.
    @XmlAttribute
    private Integer order;

    @XmlElement
    private List<MvParam> parameter = new ArrayList<>();

    @XmlElement
    private List<MvEntry> entry = new ArrayList<>();

    @XmlElement
    private List<MvTarget> target = new ArrayList<>();

    @XmlElement
    private List<MvCondition> condition = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getClazz() {
        return clazz;
    }

    public void setClazz(String clazz) {
        this.clazz = clazz;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getActive() {
        return active;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public List<MvParam> getParameter() {
        return parameter;
    }

    public List<MvEntry> getEntry() {
        return entry;
    }

    public List<MvTarget> getTarget() {
        return target;
    }

    public List<MvCondition> getCondition() {
        return condition;
    }
}
