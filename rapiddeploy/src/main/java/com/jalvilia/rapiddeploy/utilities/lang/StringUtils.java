package com.jalvilia.rapiddeploy.utilities.lang;

import java.math.BigInteger;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

/**
 * RapidDeploy's own string helpers (names of packages, plugin files, targets and fields).
 */
public class StringUtils {

    /**
     * Group 1 is the last run of digits, group 2 the non-digit tail after it: in
     * "app-0.0.9-SNAPSHOT" these are "9" and "-SNAPSHOT".
     */
    private static final Pattern LAST_NUMBER = Pattern.compile("(\\d+)(\\D*)$");
    /**
     * Matches only at the end of the base name, in any case, so "-SNAPSHOT" inside the name stays.
     */
    private static final Pattern SNAPSHOT = Pattern.compile("-(SNAPSHOT|\\d{8}\\.\\d{6}-\\d+)$", Pattern.CASE_INSENSITIVE);
    /**
     * Repeated hyphen-digit groups at the end: "a-1.2-3" loses "-1.2-3"; a hyphen must be followed
     * by a digit.
     */
    private static final Pattern TRAILING_VERSION = Pattern.compile("(-\\d[\\d.]*)+$");
    private static final String[] SIZE_UNITS = new String[] { "B", "KB", "MB", "GB", "TB", "PB", "EB" };

    public static boolean isEmptyString(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isInteger(String value) {
        if (isEmptyString(value)) {
            return false;
        }
        try {
            Integer.parseInt(value.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * True when the value holds at least {@code count} digits in a row (e.g. a timestamp).
     */
    public static boolean containsContiguousDigits(String value, int count) {
        return value != null && count > 0 && Pattern.compile("\\d{" + count + "}").matcher(value).find();
    }

    /**
     * Adds one to the last number in the value, keeping its width: "app-0.0.9-SNAPSHOT" gives
     * "app-0.0.10-SNAPSHOT", "build-007" gives "build-008".
     */
    public static String incrementLastNumeric(String value) {
        Matcher matcher = LAST_NUMBER.matcher(value);
        if (!matcher.find()) {
            throw new IllegalArgumentException("No number to increment in [" + value + "]");
        }
        String digits = matcher.group(1);
        // BigInteger, so a digit run longer than a long can't overflow; "999" gives "1000", which
        // is wider and so gets no padding.
        String next = new BigInteger(digits).add(BigInteger.ONE).toString();
        while (next.length() < digits.length()) {
            next = "0" + next;
        }
        return value.substring(0, matcher.start(1)) + next + matcher.group(2);
    }

    /**
     * Removes a Maven snapshot identifier ("-SNAPSHOT" or a "-yyyyMMdd.HHmmss-n" timestamp)
     * before the extension of a file name.
     */
    public static String removeSnapshotIdentifier(String fileName) {
        return replaceInBaseName(fileName, SNAPSHOT);
    }

    /**
     * Removes the trailing version ("-1.2.3") before the extension of a file name:
     * "my-plugin-1.2.3.zip" gives "my-plugin.zip".
     */
    public static String removeNumericDotsAndLeadingHyphen(String fileName) {
        return replaceInBaseName(fileName, TRAILING_VERSION);
    }

    private static String replaceInBaseName(String fileName, Pattern pattern) {
        if (fileName == null) {
            return null;
        }
        String extension = FilenameUtils.getExtension(fileName);
        // Only the base name is matched, so digits or text in the extension are never removed.
        String baseName = pattern.matcher(FilenameUtils.removeExtension(fileName)).replaceAll("");
        // No extension gives no trailing dot.
        return extension.isEmpty() ? baseName : baseName + "." + extension;
    }

    /**
     * Splits the value on a delimiter (a regular expression), keeping the first {@code leading}
     * and last {@code trailing} parts apart and joining the parts between them again with
     * {@code joinDelimiter}: "host.env.sub.app" with (1, 1) gives [host, env.sub, app].
     */
    public static List<String> splitOnNumberOfDelimiters(String value, String delimiterRegex, String joinDelimiter, int leading,
            int trailing) {
        List<String> parts = new ArrayList<String>();
        if (value == null) {
            return parts;
        }
        // Limit -1 keeps trailing empty tokens, so "a.b." splits into three parts; the delimiter
        // is a regular expression, so a dot must be passed as "\\.".
        String[] tokens = value.split(delimiterRegex, -1);
        // With no more than one middle part there is nothing to join, and the tokens are returned
        // as split.
        if (tokens.length <= leading + trailing + 1) {
            parts.addAll(Arrays.asList(tokens));
            return parts;
        }
        parts.addAll(Arrays.asList(tokens).subList(0, leading));
        parts.add(String.join(joinDelimiter, Arrays.asList(tokens).subList(leading, tokens.length - trailing)));
        parts.addAll(Arrays.asList(tokens).subList(tokens.length - trailing, tokens.length));
        return parts;
    }

    /**
     * A size in bytes as text, e.g. "1.5 GB".
     */
    public static String readableFileSize(long size) {
        if (size <= 0) {
            return "0 B";
        }
        // Log base 1024 picks the unit: 1536 gives group 1 and "1.5 KB"; the group is capped at
        // the last unit.
        int group = Math.min((int) (Math.log10(size) / Math.log10(1024)), SIZE_UNITS.length - 1);
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, group)) + " " + SIZE_UNITS[group];
    }

    /**
     * An attribute name as a label: "sourceFileName" or "source_file_name" gives "Source File Name".
     */
    public static String attributeToText(String attribute) {
        if (attribute == null) {
            return null;
        }
        // Runs of "_", "-" and "." become spaces, then a space goes before a capital that follows
        // a lowercase letter or digit; a run of capitals such as "URL" stays one word.
        String spaced = attribute.replaceAll("[_\\-.]+", " ").replaceAll("(?<=[a-z0-9])(?=[A-Z])", " ").trim();
        StringBuilder text = new StringBuilder();
        for (String word : spaced.split("\\s+")) {
            // Only an empty or blank attribute yields an empty token here, and it gives "".
            if (word.isEmpty()) {
                continue;
            }
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return text.toString();
    }
}
