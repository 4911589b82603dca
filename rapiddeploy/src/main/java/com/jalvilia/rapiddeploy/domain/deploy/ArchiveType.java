package com.jalvilia.rapiddeploy.domain.deploy;

/**
 * The archive formats a deployment package can be built as.
 */
public enum ArchiveType {
    /**
     * Constant names are the lower-case file extensions, e.g. war.
     */
    ear, jar, tar, war, zip
}
