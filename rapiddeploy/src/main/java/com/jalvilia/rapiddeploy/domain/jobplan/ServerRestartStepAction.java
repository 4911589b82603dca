package com.jalvilia.rapiddeploy.domain.jobplan;

/**
 * Restarts the server's hosts and waits until a port answers on each of them.
 */
public class ServerRestartStepAction extends AbstractServerStepAction {

    private static final long serialVersionUID = 1L;

    /**
     * The same port is checked on each host; null when the plan gives none.
     */
    private Integer portNumber;

    /** Seconds to wait for the hosts to come up; 0 waits for ever. */
    private Integer checkServerUpTimeout;

    public Integer getPortNumber() {
        return portNumber;
    }

    public void setPortNumber(Integer portNumber) {
        this.portNumber = portNumber;
    }

    public Integer getCheckServerUpTimeout() {
        return checkServerUpTimeout;
    }

    public void setCheckServerUpTimeout(Integer checkServerUpTimeout) {
        this.checkServerUpTimeout = checkServerUpTimeout;
    }
}
