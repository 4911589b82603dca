package com.jalvilia.rapiddeploy.domain.control;

/**
 * Direction of a plugin control file operation.
 */
public enum OperationType {
    /**
     * Constant names are lower case; renaming one changes its name() text.
     */
    download, upload
}
