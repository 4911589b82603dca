package com.jalvilia.rapiddeploy.domain.jobplan;

public class DeployJavaStepAction extends AbstractServerStepAction {
}
