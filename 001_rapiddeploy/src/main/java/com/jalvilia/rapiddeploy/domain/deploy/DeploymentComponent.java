package com.jalvilia.rapiddeploy.domain.deploy;

public class DeploymentComponent extends com.jalvilia.rapiddeploy.domain.deploy.pojo.SelectableNode {
}
