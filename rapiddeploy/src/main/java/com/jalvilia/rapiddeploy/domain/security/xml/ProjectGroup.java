/*
 * Holds a named set of project names, bound to XML through its fields: the name is an attribute
 * and each project is a repeated project element. Equality and hashing use only the name, so a set
 * of groups keeps one group per name whatever its projects.
 */
package com.jalvilia.rapiddeploy.domain.security.xml;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * A named set of project names that non-global roles are limited to.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ProjectGroup implements Serializable {

    private static final long serialVersionUID = -1542839120458331775L;

    @XmlAttribute
    private String name;

    @XmlElement(name = "project")
    private Set<String> projects = new HashSet<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Set<String> getProjects() {
        return projects;
    }

    public void setProjects(Set<String> projects) {
        // A null set is replaced by an empty one, so code that reads the projects after this
        // setter need not check for null.
        this.projects = projects != null ? projects : new HashSet<>();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ProjectGroup && name != null && name.equals(((ProjectGroup) obj).name);
    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "ProjectGroup [name=" + name + ", projects=" + projects + "]";
    }
}
