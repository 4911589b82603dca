package com.jalvilia.rapiddeploy.domain.jobplan;

/**
 * Runs a command on the server's hosts and checks its output for success, error and skip strings.
 */
public class CommandRunStepAction extends AbstractServerStepAction {

    private static final long serialVersionUID = 1L;

    private String commandAndArgs;

    /**
     * Like the command, these strings have no setters and come from the plan XML; one left out
     * stays null.
     */
    private String successString;

    private String errorString;

    private String skipString;

    public String getCommandAndArgs() {
        return commandAndArgs;
    }

    public String getSuccessString() {
        return successString;
    }

    public String getErrorString() {
        return errorString;
    }

    public String getSkipString() {
        return skipString;
    }
}
