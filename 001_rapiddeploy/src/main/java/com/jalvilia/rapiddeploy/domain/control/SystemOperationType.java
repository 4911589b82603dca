package com.jalvilia.rapiddeploy.domain.control;

public enum SystemOperationType {
    BACKUP_RD, RESTORE_RD
}
