/*
 * Wraps a project name as an XML-bound reference from a resource to a project, with equality and
 * hash code taken from that name alone.
 */
package com.jalvilia.rapiddeploy.domain.xml.resource;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import java.io.Serializable;
import java.util.Objects;

/**
 * A reference from a resource to a project that uses it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ProjectResourceScope implements Serializable {

    private static final long serialVersionUID = 1L;

    private String projectName;

    ProjectResourceScope() {
    }

    public ProjectResourceScope(String projectName) {
        this.projectName = projectName;
    }

    public String getProjectName() {
        return projectName;
    }

    /**
     * Equality by name only lets Resource find and remove a scope by building a new instance; two
     * null names count as equal.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof ProjectResourceScope && Objects.equals(projectName, ((ProjectResourceScope) obj).projectName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(projectName);
    }
}
