package com.jalvilia.rapiddeploy.domain.jobplan;

/**
 * How the pipelines of a job plan run: each on its own, or one after the other.
 */
public enum JobPlanExecutionPolicy {
    /**
     * Written by constant name in the plan XML, so renaming a constant breaks plans already saved.
     */
    Batch, Individual
}
