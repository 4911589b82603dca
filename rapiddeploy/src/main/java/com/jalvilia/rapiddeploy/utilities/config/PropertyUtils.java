package com.jalvilia.rapiddeploy.utilities.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Reads properties files and typed values out of {@link Properties}.
 */
public final class PropertyUtils {

    private PropertyUtils() {
    }

    /** The properties of the file; a read failure is an UncheckedIOException. */
    public static Properties loadFile(File file) {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            // The cause is kept. PropertyCache catches this exception and keeps its defaults.
            throw new UncheckedIOException("Could not read " + file, e);
        }
        return properties;
    }

    /**
     * Only "true" in any case gives true. Other non-blank text such as "yes" gives false, not the
     * default.
     */
    public static boolean getBoolean(String key, boolean defaultValue, Properties properties) {
        String value = properties.getProperty(key);
        if (value == null || value.isBlank()) {
            return defaultValue;
        }
        return Boolean.parseBoolean(value.trim());
    }

    /** The integer value of a setting; a missing or non numeric value is an error. */
    public static int getInt(String key, Properties properties) {
        String value = properties.getProperty(key);
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Setting [" + key + "] is missing.");
        }
        try {
            // Surrounding spaces are ignored. Values beyond the int range are an error, not a
            // wrap.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Setting [" + key + "] is not an integer: " + value, e);
        }
    }
}
