/*
 * Computes the version, build date and build number once, in a static initializer, and exposes
 * them through static getters. The properties file is optional, and any value it can't supply
 * stays null. The version prefers the jar manifest's Implementation-Version. The build date falls
 * back to the modification time of the jar or class file.
 */
package com.jalvilia.rapiddeploy.utilities.catalina;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The program's version, build date and version number, read from {@code ServerInfo.properties}
 * beside this class; the version comes from the jar manifest when it has one, and the build date,
 * when the file leaves it empty, from the time the classes were built.
 */
public class ServerInfo {

    private static final Log log = LogFactory.getLog(ServerInfo.class);

    private static final String VERSION;
    private static final String BUILT;
    private static final String NUMBER;

    static {
        Properties props = new Properties();
        // A missing resource gives null and leaves props empty; read failures are only logged, so
        // loading this class never fails here.
        try (InputStream in = ServerInfo.class.getResourceAsStream("ServerInfo.properties")) {
            if (in != null) {
                props.load(in);
            }
        } catch (Exception e) {
            log.warn("Could not read ServerInfo.properties: " + e.getMessage());
        }
        String implementationVersion = ServerInfo.class.getPackage() != null ? ServerInfo.class.getPackage().getImplementationVersion() : null;
        // The manifest version wins over server.info; trimToNull turns a blank property into null.
        VERSION = implementationVersion != null ? "RapidDeploy/" + implementationVersion : StringUtils.trimToNull(props.getProperty("server.info"));
        String built = StringUtils.trimToNull(props.getProperty("server.built"));
        BUILT = built != null ? built : buildTime();
        NUMBER = StringUtils.trimToNull(props.getProperty("server.number"));
    }

    public static String getVersion() {
        return VERSION;
    }

    public static String getBuilt() {
        return BUILT;
    }

    public static String getNumber() {
        return NUMBER;
    }

    private static String buildTime() {
        try {
            // The code source is either the jar holding this class or a classes directory; for a
            // directory, the dated file is this class's own .class file under its package path.
            URL location = ServerInfo.class.getProtectionDomain().getCodeSource().getLocation();
            File built = new File(location.toURI());
            if (built.isDirectory()) {
                built = new File(built, ServerInfo.class.getName().replace('.', File.separatorChar) + ".class");
            }
            if (built.exists()) {
                // Formats in the JVM's default locale and time zone.
                return new SimpleDateFormat("MMM d yyyy HH:mm:ss z").format(new Date(built.lastModified()));
            }
        } catch (Exception e) {
            // Any failure, such as a code source location that isn't a file URI, leaves the build
            // date null.
            log.debug("Could not find the build time: " + e.getMessage());
        }
        return null;
    }
}
