/*
 * A task parameter as XML: the name attribute, the optional hidden attribute and the value as
 * element text.
 */
package com.jalvilia.rapiddeploy.domain.task.xjc;

import java.io.Serializable;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlValue;

/**
 * A parameter of an orchestration task: its name and its value.
 */
public class MvParam implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(required = true)
    private String name;

    @XmlAttribute
    private Boolean hidden;

    @XmlValue
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Null when the hidden attribute is absent, so callers need a null check or
     * Boolean.TRUE.equals before unboxing.
     */
    public Boolean getHidden() {
        return hidden;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
