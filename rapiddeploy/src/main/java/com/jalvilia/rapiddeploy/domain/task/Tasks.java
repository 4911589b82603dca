/*
 * Builds one shared registry of task classes by reading every task descriptor the class loader can
 * find and joining their task lists, tagging each task with the jar or folder it came from. The
 * registry is built on first use and cached in a static field. getTaskRegistry and
 * reloadTaskRegistry are both synchronized on the class, so only one thread builds it at a time.
 * Lookups scan the joined list in load order and return the first task that matches.
 */
package com.jalvilia.rapiddeploy.domain.task;

import com.jalvilia.rapiddeploy.exceptions.XMLToObjectException;
import com.jalvilia.rapiddeploy.utilities.io.RapidDeployFileServices;
import com.jalvilia.rapiddeploy.utilities.lang.ClasspathUtils;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The registry of the task classes on the classpath. Every task jar describes its tasks in a
 * {@value RapidDeployFileServices#TASK_MARKER} resource (a {@code <tasks>} document); the registry is the union of them.
 */
@XmlRootElement(name = "tasks")
public class Tasks implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Log log = LogFactory.getLog(Tasks.class);

    /**
     * Null until the first successful load; if load throws, the field stays null and the next call
     * tries again.
     */
    private static Tasks taskRegistry;

    @XmlElement(name = "task")
    private List<Task> task = new ArrayList<>();

    public List<Task> getTask() {
        return task;
    }

    public static synchronized Tasks getTaskRegistry() throws IOException {
        if (taskRegistry == null) {
            taskRegistry = load();
        }
        return taskRegistry;
    }

    public static synchronized Tasks reloadTaskRegistry() throws IOException {
        taskRegistry = null;
        return getTaskRegistry();
    }

    /** The category of the first registered task of the given class, or null. */
    public static String getFirstTaskCategory(String classname) {
        Task found = findTask(classname, null);
        return found != null ? found.getCategory() : null;
    }

    /** The jar (or folder) the given task class was registered from, or null if it is not registered. */
    public static String getTaskJarLocation(String classname, String category) {
        Task found = findTask(classname, category);
        return found != null ? found.getJarLocation() : null;
    }

    /**
     * A null category matches any category, and both comparisons are case-sensitive and null-safe.
     * A failure to read the registry is logged and treated as no match, so callers get null.
     */
    private static Task findTask(String classname, String category) {
        try {
            for (Task registered : getTaskRegistry().getTask()) {
                if (Strings.CS.equals(registered.getClassname(), classname)
                        && (category == null || Strings.CS.equals(registered.getCategory(), category))) {
                    return registered;
                }
            }
        } catch (IOException e) {
            log.error("Task registry could not be read: " + e.getMessage(), e);
        }
        return null;
    }

    private static Tasks load() throws IOException {
        // Prefers the thread's context class loader and falls back to the loader of this class
        // when the thread has none.
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        if (classLoader == null) {
            classLoader = Tasks.class.getClassLoader();
        }
        Tasks registry = new Tasks();
        // the plugin jars of the home folder's lib/ are added to the loader ClasspathUtils keeps for it
        Enumeration<URL> descriptors = ClasspathUtils.getClassLoader(classLoader).getResources(RapidDeployFileServices.TASK_MARKER);
        while (descriptors.hasMoreElements()) {
            URL descriptor = descriptors.nextElement();
            URLConnection connection = descriptor.openConnection();
            // A reinstalled plugin jar must be read again, not from the jar cache.
            connection.setUseCaches(false);
            try (InputStream in = connection.getInputStream()) {
                String location = locationOf(descriptor);
                Tasks described = XMLFileToObjectReader.xmlToObject(Tasks.class, IOUtils.toString(in, StandardCharsets.UTF_8), true);
                if (described != null) {
                    for (Task task : described.getTask()) {
                        task.setJarLocation(location);
                        registry.getTask().add(task);
                    }
                }
                log.info("Tasks registered from [" + location + "].");
            } catch (XMLToObjectException e) {
                log.error("Task descriptor [" + descriptor + "] could not be read: " + e.getMessage(), e);
            }
        }
        return registry;
    }

    private static String locationOf(URL descriptor) throws IOException {
        String url = descriptor.toString();
        // For a jar URL such as jar:file:/opt/lib/a.jar!/M, where M is the marker resource, the
        // text between jar: and !/ gives file:/opt/lib/a.jar.
        if (url.startsWith("jar:")) {
            url = url.substring("jar:".length(), url.indexOf("!/"));
        } else {
            // For a folder URL such as file:/opt/classes/M, cutting the marker's length from the
            // end leaves file:/opt/classes/.
            url = url.substring(0, url.length() - RapidDeployFileServices.TASK_MARKER.length());
        }
        try {
            // File(URI) decodes escapes such as %20 and throws IllegalArgumentException for a URI
            // without the file scheme, as URI.create does for bad syntax; both are rethrown as
            // IOException.
            return new File(URI.create(url)).getAbsolutePath();
        } catch (IllegalArgumentException e) {
            throw new IOException("Task descriptor location [" + descriptor + "] is not a file.", e);
        }
    }
}
