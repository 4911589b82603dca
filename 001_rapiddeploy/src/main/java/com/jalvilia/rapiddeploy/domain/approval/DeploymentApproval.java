package com.jalvilia.rapiddeploy.domain.approval;

public class DeploymentApproval extends Approval {
}
