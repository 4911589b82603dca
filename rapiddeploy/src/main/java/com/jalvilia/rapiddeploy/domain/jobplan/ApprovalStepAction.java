package com.jalvilia.rapiddeploy.domain.jobplan;

/**
 * Asks the users of a security group to approve the pipeline before it goes on.
 */
public class ApprovalStepAction extends AbstractStepAction {

    private static final long serialVersionUID = 1L;

    /**
     * No setters: these fields are filled from the plan XML through field access, as in the other
     * step actions.
     */
    private String requestName;

    private String requestReason;

    private String securityGroupName;

    public String getRequestName() {
        return requestName;
    }

    public String getRequestReason() {
        return requestReason;
    }

    public String getSecurityGroupName() {
        return securityGroupName;
    }
}
