package com.jalvilia.rapiddeploy.repository.deploy;

public class DeployableComponentRepository extends com.jalvilia.rapiddeploy.repository.JpaBase<com.jalvilia.rapiddeploy.domain.deploy.DeployableComponent> {
}
