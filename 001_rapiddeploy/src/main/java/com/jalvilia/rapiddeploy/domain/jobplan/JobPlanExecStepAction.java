package com.jalvilia.rapiddeploy.domain.jobplan;

public class JobPlanExecStepAction extends AbtractJobPlanStepAction {
}
