package com.jalvilia.rapiddeploy.domain.deploy.environment;

public enum EnvConfigPendingChangeType {
    EDIT, PROMOTE
}
