package com.jalvilia.rapiddeploy.domain.jobplan;

public class AbstractServerStepAction extends AbstractStepAction {
}
