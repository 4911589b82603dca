package com.jalvilia.rapiddeploy.domain.deploy;

import java.util.Locale;

/**
 * Operating system families of the target servers.
 */
public enum OsType {
    AIX, HPUX, LINUX, MAC, OTHER, SOLARIS, UNIX, WINDOWS;

    /**
     * @return the family of the operating system this JVM runs on
     */
    public static OsType getCurrentOsType() {
        return fromOsName(System.getProperty("os.name"));
    }

    /**
     * @param osName an operating system name as given by the "os.name" system property
     * @return its family
     */
    public static OsType fromOsName(String osName) {
        if (osName == null) {
            return OTHER;
        }
        String name = osName.toLowerCase(Locale.ROOT);
        if (name.startsWith("windows")) {
            return WINDOWS;
        } else if (name.startsWith("mac") || name.startsWith("darwin")) {
            return MAC;
        } else if (name.startsWith("linux")) {
            return LINUX;
        } else if (name.startsWith("aix")) {
            return AIX;
        } else if (name.startsWith("hp-ux")) {
            return HPUX;
        } else if (name.startsWith("sunos") || name.startsWith("solaris")) {
            return SOLARIS;
        } else if (name.contains("bsd") || name.contains("unix") || name.contains("irix")) {
            return UNIX;
        }
        return OTHER;
    }
}
