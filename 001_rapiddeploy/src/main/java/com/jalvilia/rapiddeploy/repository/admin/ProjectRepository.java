package com.jalvilia.rapiddeploy.repository.admin;

public class ProjectRepository extends com.jalvilia.rapiddeploy.repository.JpaBase<com.jalvilia.rapiddeploy.domain.deploy.Project> {
}
