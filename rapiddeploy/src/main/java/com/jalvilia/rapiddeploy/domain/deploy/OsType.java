package com.jalvilia.rapiddeploy.domain.deploy;

import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

/**
 * Operating system families of the target servers.
 */
public enum OsType {
    AIX, HPUX, LINUX, MAC, OTHER, SOLARIS, UNIX, WINDOWS;

    /**
     * @return the family of the operating system this JVM runs on
     */
    public static OsType getCurrentOsType() {
        // The first check that holds decides, so an OS matched by several checks gets the earliest
        // one; reordering the checks changes the result.
        if (OsUtils.isWindows()) {
            return WINDOWS;
        } else if (OsUtils.isUnix()) {
            return UNIX;
        } else if (OsUtils.isLinux()) {
            return LINUX;
        } else if (OsUtils.isAix()) {
            return AIX;
        } else if (OsUtils.isHP()) {
            return HPUX;
        } else if (OsUtils.isSolaris()) {
            return SOLARIS;
        } else if (OsUtils.isMac()) {
            return MAC;
        }
        return OTHER;
    }
}
