package com.jalvilia.rapiddeploy.domain.deploy;

public enum OsType {
    AIX, HPUX, LINUX, MAC, OTHER, SOLARIS, UNIX, WINDOWS
}
