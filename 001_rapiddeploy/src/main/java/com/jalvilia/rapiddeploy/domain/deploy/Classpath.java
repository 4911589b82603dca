package com.jalvilia.rapiddeploy.domain.deploy;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * The classpath of a project (its classpath file): the task and plugin jars its orchestration uses.
 */
@XmlRootElement(name = "classpath")
@XmlAccessorType(XmlAccessType.FIELD)
public class Classpath implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "classpathentry")
    private List<ClasspathEntry> classpathEntries = new ArrayList<>();

    /**
     * @return the entries whose jar file exists
     */
    public ClasspathEntry[] getClasspathFiles() {
        List<ClasspathEntry> files = new ArrayList<>();
        for (ClasspathEntry entry : classpathEntries) {
            File file = entry.getFile();
            if (file != null && file.exists()) {
                files.add(entry);
            }
        }
        return files.toArray(new ClasspathEntry[files.size()]);
    }

    public List<ClasspathEntry> getClasspathEntries() {
        return classpathEntries;
    }

    public void setClasspathEntries(List<ClasspathEntry> classpathEntries) {
        this.classpathEntries = classpathEntries != null ? classpathEntries : new ArrayList<>();
    }
}
