/*
 * One jar of a classpath, identified by its path string, which is the only value written to XML as
 * an attribute. getFile turns the path into a File. equals and hashCode use the path alone, which
 * is what Classpath relies on for its TreeSet and contains checks.
 */
package com.jalvilia.rapiddeploy.domain.deploy;

import java.io.File;
import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlTransient;

/**
 * A jar of a project classpath, with the library jars it needs (found at run time).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ClasspathEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlAttribute
    private String path;

    /**
     * Not written to XML and null until setDependencies is called.
     */
    @XmlTransient
    private List<File> dependencies;

    /**
     * No-argument constructor required by JAXB.
     */
    public ClasspathEntry() {
    }

    public ClasspathEntry(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public File getFile() {
        // A null path gives a null File, which Classpath.getClasspathFiles checks for.
        return path == null ? null : new File(path);
    }

    public List<File> getDependencies() {
        return dependencies;
    }

    public void setDependencies(List<File> dependencies) {
        this.dependencies = dependencies;
    }

    @Override
    public boolean equals(Object obj) {
        // Dependencies are ignored, and two entries with null paths are equal.
        return obj instanceof ClasspathEntry && Objects.equals(path, ((ClasspathEntry) obj).path);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(path);
    }
}
