package com.jalvilia.rapiddeploy.domain.jobplan;

/**
 * Halts the pipeline until a user resumes it, optionally timing out after some minutes.
 */
public class ManualStepAction extends AbstractStepAction {

    private static final long serialVersionUID = 1L;

    /** Minutes to wait; none waits for ever. */
    private Integer manualTimeout;

    /**
     * False by default. Read together with manualTimeout, whose null sets no timeout.
     */
    private boolean continueOnTimeout;

    private String notificationMessage;

    private String securityGroup;

    /**
     * Integer, so null (no timeout) stays apart from a number of minutes.
     */
    public Integer getManualTimeout() {
        return manualTimeout;
    }

    public void setManualTimeout(Integer manualTimeout) {
        this.manualTimeout = manualTimeout;
    }

    public boolean isContinueOnTimeout() {
        return continueOnTimeout;
    }

    public void setContinueOnTimeout(boolean continueOnTimeout) {
        this.continueOnTimeout = continueOnTimeout;
    }

    public String getNotificationMessage() {
        return notificationMessage;
    }

    public String getSecurityGroup() {
        return securityGroup;
    }
}
