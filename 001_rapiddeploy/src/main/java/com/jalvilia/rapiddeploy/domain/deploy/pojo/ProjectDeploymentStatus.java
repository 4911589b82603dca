package com.jalvilia.rapiddeploy.domain.deploy.pojo;

public class ProjectDeploymentStatus {
}
