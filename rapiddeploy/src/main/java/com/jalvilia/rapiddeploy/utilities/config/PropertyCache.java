/*
 * Holds one resolved copy of the settings in static fields shared by the whole JVM, guarded by the
 * class monitor that getHome and load both lock. Every read goes through load. Load first resolves
 * the home folder and returns the cached Properties unless that folder has changed since the last
 * build. A change rebuilds the cache from the classpath defaults plus the home folder override.
 * Placeholder resolution happens once per build, so the map handed out is already final.
 */
package com.jalvilia.rapiddeploy.utilities.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The RapidDeploy settings: the default rapiddeploy.properties of the classpath, overridden by the
 * rapiddeploy.properties of the home folder (system property MV_HOME, default ${user.home}/.rapiddeploy).
 * Values may use ${MV_HOME} or any other ${system.property}. The settings are reloaded when MV_HOME changes.
 */
public final class PropertyCache {

    private static final Log log = LogFactory.getLog(PropertyCache.class);

    public static final String MV_HOME = "MV_HOME";
    public static final String PROPERTIES_FILE = "rapiddeploy.properties";

    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)\\}");

    /**
     * Both fields are written together at the end of load, so a cached map always belongs to
     * loadedHome.
     */
    private static Properties properties;
    private static String loadedHome;

    private PropertyCache() {
    }

    public static String getProperty(String key) {
        return load().getProperty(key);
    }

    /**
     * Returns either the int default boxed as Integer or the parsed value as Long, so callers use
     * the Number accessors rather than a cast. For example "8" gives 8L, while "eight" logs a
     * warning and gives the default.
     */
    public static Number getPropertyAsNumber(String key, int defaultValue) {
        String value = getProperty(key);
        if (value == null || value.isBlank()) {
            return defaultValue;
        }
        try {
            return Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            log.warn("Setting [" + key + "] is not a number: " + value + ", using " + defaultValue);
            return defaultValue;
        }
    }

    /** A copy of all settings, placeholders resolved. */
    public static Properties getProperties() {
        Properties copy = new Properties();
        // Copying keeps callers from altering the shared cache through the returned object.
        copy.putAll(load());
        return copy;
    }

    /** The home folder: system property MV_HOME, set to ${user.home}/.rapiddeploy when absent. */
    public static synchronized String getHome() {
        String home = System.getProperty(MV_HOME);
        if (home == null || home.isBlank()) {
            home = System.getProperty("user.home") + File.separator + ".rapiddeploy";
            // Writing the default back as a system property lets ${MV_HOME} in setting values
            // resolve even when it was never set.
            System.setProperty(MV_HOME, home);
        }
        return home;
    }

    private static synchronized Properties load() {
        String home = getHome();
        // The MV_HOME system property is checked on every read, and any change to it rebuilds the
        // cache from the new folder.
        if (properties != null && home.equals(loadedHome)) {
            return properties;
        }
        Properties raw = new Properties();
        try (InputStream in = PropertyCache.class.getClassLoader().getResourceAsStream(PROPERTIES_FILE)) {
            if (in != null) {
                raw.load(in);
            } else {
                log.warn("Default " + PROPERTIES_FILE + " not found on the classpath.");
            }
        } catch (IOException e) {
            log.error("Could not read the default " + PROPERTIES_FILE, e);
        }
        File override = new File(home, PROPERTIES_FILE);
        // Override values replace defaults key by key, and keys found only in the defaults stay.
        // An unreadable override is logged and the defaults alone are used.
        if (override.isFile()) {
            try {
                raw.putAll(PropertyUtils.loadFile(override));
                log.info("Settings overridden from " + override.getAbsolutePath());
            } catch (UncheckedIOException e) {
                log.error("Could not read " + override.getAbsolutePath(), e);
            }
        }
        Properties resolved = new Properties();
        for (String key : raw.stringPropertyNames()) {
            // Values are trimmed before resolution, so spaces around a value in the files never
            // reach callers.
            resolved.setProperty(key, resolve(raw.getProperty(key).trim()));
        }
        properties = resolved;
        loadedHome = home;
        return properties;
    }

    private static String resolve(String value) {
        Matcher matcher = PLACEHOLDER.matcher(value);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            String replacement = System.getProperty(matcher.group(1));
            // quoteReplacement stops $ and \ in a value, such as a Windows path, from being read
            // as group references. A property with no value leaves the ${...} text as it was. For
            // example "${MV_HOME}/logs" with MV_HOME set to /opt/rd gives /opt/rd/logs, while
            // "${nope}/x" stays unchanged. Inserted text is not scanned again.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement != null ? replacement : matcher.group()));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}
