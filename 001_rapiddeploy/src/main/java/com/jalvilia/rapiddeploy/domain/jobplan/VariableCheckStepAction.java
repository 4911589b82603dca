package com.jalvilia.rapiddeploy.domain.jobplan;

public class VariableCheckStepAction extends AbstractStepAction {
}
