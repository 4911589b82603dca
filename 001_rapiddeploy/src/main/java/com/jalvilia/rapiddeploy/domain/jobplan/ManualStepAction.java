package com.jalvilia.rapiddeploy.domain.jobplan;

public class ManualStepAction extends AbstractStepAction {
}
