package com.jalvilia.rapiddeploy.repository.admin;

public class ServerRepository extends com.jalvilia.rapiddeploy.repository.JpaBase<com.jalvilia.rapiddeploy.domain.deploy.Server> {
}
