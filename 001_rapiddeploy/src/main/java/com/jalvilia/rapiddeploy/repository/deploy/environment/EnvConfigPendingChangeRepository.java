package com.jalvilia.rapiddeploy.repository.deploy.environment;

public class EnvConfigPendingChangeRepository extends com.jalvilia.rapiddeploy.repository.JpaBase<com.jalvilia.rapiddeploy.domain.deploy.environment.EnvConfigPendingChange> {
}
