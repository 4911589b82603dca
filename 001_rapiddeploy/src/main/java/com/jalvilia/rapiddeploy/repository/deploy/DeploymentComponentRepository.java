package com.jalvilia.rapiddeploy.repository.deploy;

public class DeploymentComponentRepository extends com.jalvilia.rapiddeploy.repository.JpaBase<com.jalvilia.rapiddeploy.domain.deploy.DeploymentComponent> {
}
