package com.jalvilia.rapiddeploy.domain.jobplan;

public class TaskStepAction extends AbstractStepAction {
}
