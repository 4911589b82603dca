package com.jalvilia.rapiddeploy.domain.control;

/**
 * The system operations run as system jobs.
 */
public enum SystemOperationType {
    /**
     * Renaming a constant changes its name() text.
     */
    BACKUP_RD, RESTORE_RD
}
