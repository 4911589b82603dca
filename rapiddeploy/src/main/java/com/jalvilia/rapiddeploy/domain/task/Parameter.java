package com.jalvilia.rapiddeploy.domain.task;

import java.io.Serializable;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * A parameter of a task class: its name, value type (a class name), default and allowed values.
 */
public class Parameter implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(required = true)
    private String name;

    /**
     * When the attribute is absent, the type is java.lang.String.
     */
    @XmlAttribute
    private String type = String.class.getName();

    /**
     * A Boolean, so an absent attribute stays null and is not read as false.
     */
    @XmlAttribute
    private Boolean optional;

    @XmlAttribute
    private String defaultValue;

    /** Comma separated list of the values a List parameter takes. */
    @XmlAttribute
    private String allowedValues;

    @XmlElement
    private String toolTipText;

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public Boolean getOptional() {
        return optional;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getAllowedValues() {
        return allowedValues;
    }

    public String getToolTipText() {
        return toolTipText;
    }
}
