package com.jalvilia.rapiddeploy.repository.admin;

public class EnvironmentRepository extends com.jalvilia.rapiddeploy.repository.JpaBase<com.jalvilia.rapiddeploy.domain.deploy.Environment> {
}
