package com.jalvilia.rapiddeploy.domain.jobplan;

/**
 * Deploys the remote agent on the server's hosts, and optionally starts it.
 */
public class DeployAgentStepAction extends AbstractServerStepAction {

    private static final long serialVersionUID = 1L;

    /**
     * False unless the plan XML sets it, so by default the agent is deployed but not started.
     */
    private boolean startAgent;

    public boolean isStartAgent() {
        return startAgent;
    }
}
