package com.jalvilia.rapiddeploy.domain.jobplan;

/**
 * Runs another job plan, waiting for its pipelines to finish unless the execution is asynchronous.
 */
public class JobPlanExecStepAction extends AbtractJobPlanStepAction {

    private static final long serialVersionUID = 1L;

    /**
     * False by default: the step waits for the other plan unless the XML sets it.
     */
    private boolean asyncExecution;

    public boolean isAsyncExecution() {
        return asyncExecution;
    }
}
