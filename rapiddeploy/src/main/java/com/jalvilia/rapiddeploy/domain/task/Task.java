/*
 * Describes one task class as read from a task descriptor. Its class name, category, default name,
 * properties flag and parameter list come from XML, and the registry in this package sets the jar
 * location afterwards.
 */
package com.jalvilia.rapiddeploy.domain.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.XmlType;

/**
 * A task class offered under a category, with its parameters and the jar (or folder) it was found in.
 */
public class Task implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(required = true)
    private String classname;

    @XmlAttribute
    private String category;

    @XmlAttribute
    private String defaultName;

    @XmlAttribute
    private boolean propertiesEnabled;

    /**
     * Starts non-null, so a task without a parameters element still has an empty list.
     */
    @XmlElement
    private Parameters parameters = new Parameters();

    /**
     * Not part of the descriptor; the package-private setter lets only code in this package record
     * where the descriptor was found.
     */
    @XmlTransient
    private String jarLocation;

    public String getClassname() {
        return classname;
    }

    public String getCategory() {
        return category;
    }

    public String getDefaultName() {
        return defaultName;
    }

    public boolean isPropertiesEnabled() {
        return propertiesEnabled;
    }

    public Parameters getParameters() {
        return parameters;
    }

    public String getJarLocation() {
        return jarLocation;
    }

    void setJarLocation(String jarLocation) {
        this.jarLocation = jarLocation;
    }

    /** The parameters of a task class. */
    @XmlType(name = "")
    public static class Parameters implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Each parameter element becomes one entry, in document order.
         */
        @XmlElement(name = "parameter")
        private List<Parameter> parameter = new ArrayList<>();

        public List<Parameter> getParameter() {
            return parameter;
        }
    }
}
