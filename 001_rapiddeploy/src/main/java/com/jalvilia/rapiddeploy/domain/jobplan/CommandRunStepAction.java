package com.jalvilia.rapiddeploy.domain.jobplan;

public class CommandRunStepAction extends AbstractServerStepAction {
}
