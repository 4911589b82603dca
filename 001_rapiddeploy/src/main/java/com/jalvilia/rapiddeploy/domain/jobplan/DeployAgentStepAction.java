package com.jalvilia.rapiddeploy.domain.jobplan;

public class DeployAgentStepAction extends AbstractServerStepAction {
}
