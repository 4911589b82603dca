/*
 * JAXB-bound classpath: a root element holding classpathentry elements. The static
 * getDefaultClasspathJars scans the plugin and library folders for task jars. getNonClasspathFiles
 * compares that scan with this classpath's entries. getClasspathFiles keeps only the entries whose
 * file exists on disk.
 */
package com.jalvilia.rapiddeploy.domain.deploy;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import com.jalvilia.rapiddeploy.utilities.io.RapidDeployFileServices;

/**
 * The classpath of a project (its classpath file): the task and plugin jars its orchestration uses.
 */
@XmlRootElement(name = "classpath")
@XmlAccessorType(XmlAccessType.FIELD)
public class Classpath implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each entry is written as one classpathentry element.
     */
    @XmlElement(name = "classpathentry")
    private List<ClasspathEntry> classpathEntries = new ArrayList<>();

    /**
     * @return the task jars installed in the plugin and library folders
     */
    public static ClasspathEntry[] getDefaultClasspathJars() {
        // Sorted by path, and keyed by path, so a jar found twice under the same absolute path is
        // added only once.
        Set<ClasspathEntry> jars = new TreeSet<>(Comparator.comparing(ClasspathEntry::getPath));
        // A new list, so adding the library folders does not change the list returned for the
        // plugin folders. The final order comes from the TreeSet anyway.
        List<String> dirs = new ArrayList<>(RapidDeployFileServices.getPluginDirs());
        dirs.addAll(RapidDeployFileServices.getLibDirs());
        for (String dir : dirs) {
            // The extension test ignores case, so "Tasks.JAR" matches.
            File[] files = new File(dir).listFiles((folder, name) -> name.toLowerCase().endsWith(".jar"));
            // listFiles returns null for a missing or unreadable folder, and that folder is simply
            // skipped.
            if (files != null) {
                for (File file : files) {
                    // Only jars that RapidDeployFileServices accepts as task jars are kept.
                    if (RapidDeployFileServices.isTaskJarFile(file)) {
                        jars.add(new ClasspathEntry(file.getAbsolutePath()));
                    }
                }
            }
        }
        return jars.toArray(new ClasspathEntry[jars.size()]);
    }

    /**
     * @return the installed task jars that are not in this classpath
     */
    public ClasspathEntry[] getNonClasspathFiles() {
        List<ClasspathEntry> jars = new ArrayList<>();
        // Each call rescans the disk. contains compares exact path strings through
        // ClasspathEntry.equals, so a relative path and an absolute path to the same jar do not
        // match.
        for (ClasspathEntry jar : getDefaultClasspathJars()) {
            if (!classpathEntries.contains(jar)) {
                jars.add(jar);
            }
        }
        return jars.toArray(new ClasspathEntry[jars.size()]);
    }

    /**
     * @return the entries whose jar file exists
     */
    public ClasspathEntry[] getClasspathFiles() {
        List<ClasspathEntry> files = new ArrayList<>();
        for (ClasspathEntry entry : classpathEntries) {
            File file = entry.getFile();
            // Entries with no path, or whose file is missing on disk, are left out.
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
        // A null is replaced by an empty list, so the other methods can always iterate.
        this.classpathEntries = classpathEntries != null ? classpathEntries : new ArrayList<>();
    }
}
