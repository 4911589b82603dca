package com.jalvilia.rapiddeploy.utilities.lang;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;

/**
 * Adds jars to a class loader at runtime. Java 17's application class loader takes no new jars,
 * so jars go to a {@link PluginClassLoader}: the one found in the given loader's chain (the
 * program can run under one), else one kept here as a child of the given loader.
 */
public class ClasspathUtils {

    /**
     * Keyed by the given loader. Entries are never removed, so each kept loader lives as long as
     * the process.
     */
    private static final Map<ClassLoader, PluginClassLoader> OWNED = new HashMap<ClassLoader, PluginClassLoader>();

    /**
     * A class loader that accepts new jars.
     */
    public static class PluginClassLoader extends URLClassLoader {

        static {
            // Lets threads load different classes at once instead of locking the whole loader.
            ClassLoader.registerAsParallelCapable();
        }

        public PluginClassLoader(URL[] urls, ClassLoader parent) {
            super(urls, parent);
        }

        @Override
        public void addURL(URL url) {
            // Widens the protected addURL to public so jars can be added from outside.
            super.addURL(url);
        }
    }

    public static void addFile(File file, ClassLoader classLoader) throws IOException {
        if (isAlreadyAdded(file, classLoader)) {
            return;
        }
        // Without a PluginClassLoader in the chain the jar goes to a kept child loader. The given
        // loader does not see it then, so classes must be loaded through getClassLoader.
        loaderFor(classLoader).addURL(toURL(file));
    }

    /**
     * True when the jar is already reachable from the class loader: on the URLs of a loader of
     * its chain, of the loader kept for it here, or on the JVM's class path.
     */
    public static boolean isAlreadyAdded(File file, ClassLoader classLoader) throws MalformedURLException {
        URL url = toURL(file);
        // The bootstrap loader is null as a parent, which ends the walk.
        for (ClassLoader loader = classLoader; loader != null; loader = loader.getParent()) {
            if (loader instanceof URLClassLoader && contains(((URLClassLoader) loader).getURLs(), url)) {
                return true;
            }
        }
        synchronized (OWNED) {
            PluginClassLoader owned = OWNED.get(classLoader);
            if (owned != null && contains(owned.getURLs(), url)) {
                return true;
            }
        }
        // Class path entries are compared as normalized absolute paths, so "./lib/a.jar" and
        // "lib/a.jar" match. Symbolic links are not resolved.
        String canonical = file.getAbsoluteFile().toPath().normalize().toString();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!entry.isEmpty() && new File(entry).getAbsoluteFile().toPath().normalize().toString().equals(canonical)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The loader that sees the jars added for {@code classLoader} (itself when none were added).
     */
    public static ClassLoader getClassLoader(ClassLoader classLoader) {
        synchronized (OWNED) {
            PluginClassLoader owned = OWNED.get(classLoader);
            return owned != null ? owned : classLoader;
        }
    }

    private static PluginClassLoader loaderFor(ClassLoader classLoader) {
        for (ClassLoader loader = classLoader; loader != null; loader = loader.getParent()) {
            if (loader instanceof PluginClassLoader) {
                return (PluginClassLoader) loader;
            }
        }
        // Synchronized so two threads asking for the same loader get one child loader.
        synchronized (OWNED) {
            PluginClassLoader owned = OWNED.get(classLoader);
            if (owned == null) {
                owned = new PluginClassLoader(new URL[0], classLoader);
                OWNED.put(classLoader, owned);
            }
            return owned;
        }
    }

    private static boolean contains(URL[] urls, URL url) {
        for (URL candidate : urls) {
            // Compared as text because URL.equals may resolve host names.
            if (candidate.toExternalForm().equals(url.toExternalForm())) {
                return true;
            }
        }
        return false;
    }

    private static URL toURL(File file) throws MalformedURLException {
        // The same normalization is used everywhere, so one jar always yields one URL.
        return file.getAbsoluteFile().toPath().normalize().toUri().toURL();
    }
}
