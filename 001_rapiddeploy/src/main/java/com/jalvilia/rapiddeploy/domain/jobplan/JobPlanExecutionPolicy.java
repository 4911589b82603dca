package com.jalvilia.rapiddeploy.domain.jobplan;

public enum JobPlanExecutionPolicy {
    Batch, Individual
}
