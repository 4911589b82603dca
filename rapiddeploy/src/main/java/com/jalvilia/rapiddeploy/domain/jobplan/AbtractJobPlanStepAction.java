package com.jalvilia.rapiddeploy.domain.jobplan;

/**
 * A step action that refers to another job plan, by name and by id.
 */
public abstract class AbtractJobPlanStepAction extends AbstractStepAction {

    private static final long serialVersionUID = 1L;

    private String jobPlanName;

    /**
     * The name is only set from the XML through field access. The id can be filled in afterwards
     * through its setter.
     */
    private Integer jobPlanId;

    public String getJobPlanName() {
        return jobPlanName;
    }

    public Integer getJobPlanId() {
        return jobPlanId;
    }

    public void setJobPlanId(Integer jobPlanId) {
        this.jobPlanId = jobPlanId;
    }

    @Override
    public String toString() {
        // E.g. "JobPlanExecStepAction [nightly]".
        return super.toString() + " [" + jobPlanName + "]";
    }
}
