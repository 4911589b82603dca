package com.jalvilia.rapiddeploy.domain.jobplan;

public class RestCallStepAction extends AbstractStepAction {
}
