package com.jalvilia.rapiddeploy.domain.jobplan;

/**
 * A step action carried out on the hosts of a server.
 */
public abstract class AbstractServerStepAction extends AbstractStepAction {

    private static final long serialVersionUID = 1L;

    private String serverName;

    public String getServerName() {
        return serverName;
    }

    @Override
    public String toString() {
        // E.g. "CommandRunStepAction [web01]"; an unset server prints as "null".
        return super.toString() + " [" + serverName + "]";
    }
}
