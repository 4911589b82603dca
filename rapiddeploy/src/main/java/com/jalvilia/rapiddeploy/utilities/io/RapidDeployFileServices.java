package com.jalvilia.rapiddeploy.utilities.io;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;

/**
 * The plugin and library folders of the home folder, and the recognition of plugin and task jars:
 * a plugin jar holds a ui-plugin.xml (beside its handler class), a task jar holds a META-INF/rapiddeploy/tasks.xml.
 */
public final class RapidDeployFileServices {

    private static final Log log = LogFactory.getLog(RapidDeployFileServices.class);

    /** The folder of installed plugins (setting rapiddeploy.plugins.dir). */
    public static final String PLUGIN_DIR_PROP = PropertyCache.getProperty("rapiddeploy.plugins.dir");
    /** The folder of plugin and task jars (setting rapiddeploy.lib.dir). */
    public static final String LIB_DIR_PROP = PropertyCache.getProperty("rapiddeploy.lib.dir");

    private static final String PLUGIN_MARKER = "ui-plugin.xml";
    public static final String TASK_MARKER = "META-INF/rapiddeploy/tasks.xml";

    private RapidDeployFileServices() {
    }

    public static List<String> getPluginDirs() {
        return dirs("rapiddeploy.plugins.dir");
    }

    public static List<String> getLibDirs() {
        return dirs("rapiddeploy.lib.dir");
    }

    /** The folders of the external jars plugins depend on (setting rapiddeploy.ext.lib.dir). */
    public static List<String> getExtLibDirs() {
        return dirs("rapiddeploy.ext.lib.dir");
    }

    public static boolean isPluginJarFile(File file) {
        return hasEntry(file, PLUGIN_MARKER);
    }

    public static boolean isTaskJarFile(File file) {
        return hasEntry(file, TASK_MARKER);
    }

    public static boolean isPluginOrTaskJarFile(File file) {
        // Opens the jar up to twice.
        return isPluginJarFile(file) || isTaskJarFile(file);
    }

    /** The comma separated folders of the setting (read now, so a changed home folder is followed). */
    private static List<String> dirs(String key) {
        List<String> dirs = new ArrayList<>();
        String value = PropertyCache.getProperty(key);
        if (value != null) {
            // "a, b,,c" gives [a, b, c]. Blank pieces are dropped, and an unset setting gives an
            // empty list.
            for (String dir : value.split("\\s*,\\s*")) {
                if (!dir.isBlank()) {
                    dirs.add(dir);
                }
            }
        }
        return dirs;
    }

    private static boolean hasEntry(File jar, String marker) {
        if (jar == null || !jar.isFile()) {
            return false;
        }
        try (ZipFile zip = new ZipFile(jar)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                // Matches the marker at the jar root or under any folder: "x/ui-plugin.xml"
                // matches, "xui-plugin.xml" does not.
                if (name.equals(marker) || name.endsWith("/" + marker)) {
                    return true;
                }
            }
        } catch (IOException e) {
            // An unreadable or non-zip file is logged and counted as not holding the marker.
            log.warn("Could not read jar " + jar + ": " + e.getMessage());
        }
        return false;
    }
}
