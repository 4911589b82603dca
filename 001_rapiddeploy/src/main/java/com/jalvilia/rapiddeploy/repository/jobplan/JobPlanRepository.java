package com.jalvilia.rapiddeploy.repository.jobplan;

public class JobPlanRepository extends com.jalvilia.rapiddeploy.repository.JpaBase<com.jalvilia.rapiddeploy.domain.jobplan.JobPlan> {
}
