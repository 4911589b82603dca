package com.jalvilia.rapiddeploy.domain.deploy.pojo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

/**
 * Helpers turning texts and property sets into lists of {@link EnvironmentProperty}.
 */
public class EnvironmentPropertyFileServices {

    /**
     * Static helpers only.
     */
    private EnvironmentPropertyFileServices() {
    }

    /**
     * Finds the dictionary tokens (startDelim + key + endDelim, the key holding no white space)
     * in some lines of text.
     *
     * @return one property per distinct token, in order of appearance, the token as key and no value
     */
    public static List<EnvironmentProperty> getKeysFromTokenizedStringArray(String[] lines, String startDelim,
            String endDelim) {
        // Keeps the first-appearance order and drops repeated tokens.
        Set<String> tokens = new LinkedHashSet<>();
        // Null lines or an empty delimiter yield an empty list.
        if (lines != null && StringUtils.isNotEmpty(startDelim) && StringUtils.isNotEmpty(endDelim)) {
            for (String line : lines) {
                if (line == null) {
                    continue;
                }
                int start = line.indexOf(startDelim);
                while (start >= 0) {
                    // The end is searched after the start delimiter, so with "@@" as both
                    // delimiters the closing one is never the opening one.
                    int end = line.indexOf(endDelim, start + startDelim.length());
                    if (end < 0) {
                        break;
                    }
                    String key = line.substring(start + startDelim.length(), end);
                    if (!key.isEmpty() && !StringUtils.containsWhitespace(key)) {
                        tokens.add(startDelim + key + endDelim);
                        // Resumes past the closing delimiter, so it cannot start the next token.
                        start = line.indexOf(startDelim, end + endDelim.length());
                    } else {
                        // A rejected key moves one character on, so its closing delimiter can open
                        // the next token. With "@@" delimiters, "@@a b@@c@@" yields only "@@c@@".
                        start = line.indexOf(startDelim, start + 1);
                    }
                }
            }
        }
        List<EnvironmentProperty> properties = new ArrayList<>();
        for (String token : tokens) {
            // The value is left null.
            properties.add(new EnvironmentProperty(token, null));
        }
        return properties;
    }

    /**
     * @return the properties, sorted by key
     */
    public static List<EnvironmentProperty> convertToList(Properties properties) {
        List<EnvironmentProperty> list = new ArrayList<>();
        if (properties != null) {
            // The TreeSet sorts by key. stringPropertyNames includes default properties and skips
            // entries whose key or value is not a String.
            for (String key : new TreeSet<>(properties.stringPropertyNames())) {
                list.add(new EnvironmentProperty(key, properties.getProperty(key)));
            }
        }
        return list;
    }
}
