package com.jalvilia.rapiddeploy.utilities.os;

import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Facts about this JVM and machine: the program's home folder ({@code MV_HOME}), Java and OS
 * properties, process, threads, memory, storage, host name and address; replaces
 * {@code ${NAME}} variables with environment variables or system properties.
 */
public class OsUtils {

    private static final Log log = LogFactory.getLog(OsUtils.class);

    /** System property with the URL of a service answering this machine's public IP address as text. */
    public static final String PUBLIC_ADDRESS_URL_PROP = "rapiddeploy.public.address.url";
    /** System property with the URL of a service answering the geo location of this machine as JSON. */
    public static final String GEO_LOCATION_URL_PROP = "rapiddeploy.geo.location.url";

    /**
     * The name is everything up to the first "}", so names may hold dots or hyphens.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");
    private static final int CONNECT_TIMEOUT_MILLIS = 5000;

    public static String getMvHome() {
        return PropertyCache.getHome();
    }

    public static String getFileSep() {
        return File.separator;
    }

    /**
     * The temporary folder, ending with a file separator.
     */
    public static String getTmpDir() {
        String tmp = System.getProperty("java.io.tmpdir");
        // The separator is added only when missing, so callers can append a file name directly.
        return tmp.endsWith(File.separator) ? tmp : tmp + File.separator;
    }

    public static String getUserHome() {
        return System.getProperty("user.home");
    }

    public static String getUserDir() {
        return System.getProperty("user.dir");
    }

    public static String getUserName() {
        return System.getProperty("user.name");
    }

    public static String getJavaVersion() {
        return System.getProperty("java.version");
    }

    public static String getJavaVMName() {
        return System.getProperty("java.vm.name");
    }

    public static String getJavaHome() {
        return System.getProperty("java.home");
    }

    public static String getJavaVendor() {
        return System.getProperty("java.vendor");
    }

    public static String getJavaLibraryPath() {
        return System.getProperty("java.library.path");
    }

    public static String getJavaClassPath() {
        return System.getProperty("java.class.path");
    }

    public static String getOsArch() {
        return System.getProperty("os.arch");
    }

    public static String getOsName() {
        return System.getProperty("os.name");
    }

    public static String getOsVersion() {
        return System.getProperty("os.version");
    }

    public static boolean isWindows() {
        return osName().contains("win");
    }

    /** A system calling itself Unix (Linux, AIX, HP-UX, Solaris and Mac have their own checks). */
    public static boolean isUnix() {
        return osName().contains("nix");
    }

    public static boolean isLinux() {
        return osName().contains("linux");
    }

    public static boolean isAix() {
        return osName().contains("aix");
    }

    public static boolean isHP() {
        return osName().contains("hp-ux");
    }

    public static boolean isSolaris() {
        return osName().contains("sunos") || osName().contains("solaris");
    }

    public static boolean isMac() {
        return osName().contains("mac");
    }

    /**
     * Extension of the shell scripts of this OS ("bat" on Windows, "sh" elsewhere).
     */
    public static String getScriptExtension() {
        return isWindows() ? "bat" : "sh";
    }

    public static String getCurrentProcessId() {
        return String.valueOf(ProcessHandle.current().pid());
    }

    public static String getThreadCount() {
        return String.valueOf(ManagementFactory.getThreadMXBean().getThreadCount());
    }

    public static String getDaemonThreadCount() {
        return String.valueOf(ManagementFactory.getThreadMXBean().getDaemonThreadCount());
    }

    public static String getPeakThreadCount() {
        return String.valueOf(ManagementFactory.getThreadMXBean().getPeakThreadCount());
    }

    public static String getHeapMemoryUsage() {
        return describe(ManagementFactory.getMemoryMXBean().getHeapMemoryUsage());
    }

    public static String getNonHeapMemoryUsage() {
        return describe(ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage());
    }

    /**
     * Usable bytes on the storage holding the home folder (the working folder when it is not set).
     */
    public static long getStorageAvailableSpace() throws IOException {
        return homeStore().getUsableSpace();
    }

    /**
     * Size in bytes of the storage holding the home folder (the working folder when it is not set).
     */
    public static long getStorageTotalSpace() throws IOException {
        return homeStore().getTotalSpace();
    }

    public static String getHostname() throws UnknownHostException {
        return InetAddress.getLocalHost().getHostName();
    }

    public static String getHostAddress() throws UnknownHostException {
        return InetAddress.getLocalHost().getHostAddress();
    }

    /**
     * This machine's public address, as answered by the service at the URL in the
     * {@value #PUBLIC_ADDRESS_URL_PROP} system property; the local address when no such service
     * is set or it can't be reached.
     */
    public static String getPublicAddress() throws UnknownHostException {
        String answer = fetch(System.getProperty(PUBLIC_ADDRESS_URL_PROP));
        // A blank or missing answer falls back to the local address, which can itself throw
        // UnknownHostException.
        return answer != null && !answer.trim().isEmpty() ? answer.trim() : getHostAddress();
    }

    /**
     * This machine's geo location as a JSON object, as answered by the service at the URL in the
     * {@value #GEO_LOCATION_URL_PROP} system property; an empty object ("{}") when no such service
     * is set or it can't be reached.
     */
    public static String getJSONGeoLocation() {
        String answer = fetch(System.getProperty(GEO_LOCATION_URL_PROP));
        // An answer not starting with "{", such as an error page, gives "{}"; the JSON is not
        // otherwise checked.
        return answer != null && answer.trim().startsWith("{") ? answer.trim() : "{}";
    }

    /**
     * True when something accepts connections on that host and port.
     */
    public static boolean isPortInUse(String hostname, int port) {
        try (Socket socket = new Socket()) {
            // Refused, timed out and unresolvable hosts all throw IOException here and count as
            // not in use.
            socket.connect(new InetSocketAddress(hostname, port), CONNECT_TIMEOUT_MILLIS);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Replaces each {@code ${NAME}} with the environment variable NAME, else the system property
     * NAME; unknown variables stay as they are.
     */
    public static String replaceEnvironmentVariables(String value) {
        return replaceEnvironmentVariables(value, true);
    }

    /**
     * As {@link #replaceEnvironmentVariables(String)}; {@code logValues} false keeps the values
     * (which may be secrets) out of the log.
     */
    public static String replaceEnvironmentVariables(String value, boolean logValues) {
        // Null stays null; text without "${" is returned as it is.
        if (value == null || !value.contains("${")) {
            return value;
        }
        Matcher matcher = VARIABLE.matcher(value);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String name = matcher.group(1);
            // An environment variable wins over a system property of the same name.
            String replacement = System.getenv(name);
            if (replacement == null) {
                replacement = System.getProperty(name);
            }
            if (replacement == null) {
                // Unknown variables are put back as their own "${NAME}" text.
                replacement = matcher.group(0);
            } else if (log.isDebugEnabled()) {
                log.debug("Replaced variable ${" + name + "}" + (logValues ? " with [" + replacement + "]" : ""));
            }
            // Single pass: a replacement value that itself holds "${...}" is not expanded again;
            // quoteReplacement keeps "$" and "\" in it literal.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private static String osName() {
        // The English locale keeps lowercasing independent of the default locale (the Turkish
        // dotless i); a missing property gives "", so every check is false.
        return System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
    }

    private static FileStore homeStore() throws IOException {
        String home = getMvHome();
        File folder = new File(home != null ? home : getUserDir());
        // Files.getFileStore needs an existing path, so this climbs to the nearest existing
        // ancestor; getAbsoluteFile lets a relative path have parents.
        while (folder != null && !folder.exists()) {
            folder = folder.getAbsoluteFile().getParentFile();
        }
        return Files.getFileStore(folder != null ? folder.toPath() : Paths.get(getUserDir()));
    }

    private static String describe(MemoryUsage usage) {
        // Integer division truncates: 1.9 MB shows as 1 MB. A negative max means no limit is
        // defined.
        long mb = 1024L * 1024L;
        return "Used: " + usage.getUsed() / mb + " MB, Committed: " + usage.getCommitted() / mb + " MB, Max: "
                + (usage.getMax() < 0 ? "undefined" : usage.getMax() / mb + " MB");
    }

    private static String fetch(String url) {
        if (url == null || url.trim().isEmpty()) {
            return null;
        }
        try {
            // Bad URL, timeout, HTTP error and read failure all end in the catch below and give
            // null.
            URLConnection connection = new URI(url.trim()).toURL().openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(CONNECT_TIMEOUT_MILLIS);
            try (InputStream in = connection.getInputStream()) {
                return IOUtils.toString(in, StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            log.debug("Could not read [" + url + "]: " + e.getMessage());
            return null;
        }
    }
}
