package com.jalvilia.rapiddeploy.domain.jobplan;

public class AbtractJobPlanStepAction extends AbstractStepAction {
}
