package com.jalvilia.rapiddeploy.exceptions;

/**
 * The exception class thrown by a user terminating a Command Execution.
 *
 */
public class CommandTerminationException extends RapidDeployBusinessException {

    private static final long serialVersionUID = -1151519130149304042L;

    /**
     * A single message constructor means a termination never carries a cause.
     */
    public CommandTerminationException(String errorDescription) {
        super(errorDescription);
    }

    /**
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // The printed form nests the base wrapper inside this one.
        return "CommandTerminationException [" + super.toString() + "]";
    }

}
