package com.jalvilia.rapiddeploy.domain.jobplan;

public class ApprovalStepAction extends AbstractStepAction {
}
