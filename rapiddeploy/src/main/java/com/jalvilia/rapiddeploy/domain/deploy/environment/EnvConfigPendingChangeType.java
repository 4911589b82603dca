package com.jalvilia.rapiddeploy.domain.deploy.environment;

/**
 * Kind of a target configuration change waiting for approval.
 */
public enum EnvConfigPendingChangeType {
    /**
     * Stored by name in EnvConfigPendingChange, so renaming a constant breaks changes already
     * waiting.
     */
    EDIT, PROMOTE
}
