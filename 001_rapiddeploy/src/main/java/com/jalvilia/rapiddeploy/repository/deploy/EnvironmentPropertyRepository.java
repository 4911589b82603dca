package com.jalvilia.rapiddeploy.repository.deploy;

public class EnvironmentPropertyRepository extends com.jalvilia.rapiddeploy.repository.JpaBase<com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty> {
}
