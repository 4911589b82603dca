package com.jalvilia.rapiddeploy.utilities.compress;

public class JarArchiveFileHelper {
}
