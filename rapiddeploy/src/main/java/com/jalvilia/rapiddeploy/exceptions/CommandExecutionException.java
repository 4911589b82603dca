/*
 * Checked business exception for failed command execution; the two-argument constructor keeps the
 * underlying cause in the stack trace, and toString wraps the base text in a class-name prefix.
 */
package com.jalvilia.rapiddeploy.exceptions;

/**
 *
 * The exception class for failed command execution.
 *
 */
public class CommandExecutionException extends RapidDeployBusinessException {

    private static final long serialVersionUID = -1151519130149304042L;

    public CommandExecutionException(String errorDescription) {
        super(errorDescription);
    }

    public CommandExecutionException(String errorDescription, Throwable cause) {
        super(errorDescription, cause);
    }

    /**
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Throwable.toString uses the runtime class name, so "exit 1" prints as
        // "CommandExecutionException [RapidDeployBusinessException
        // [com.jalvilia.rapiddeploy.exceptions.CommandExecutionException: exit 1]]".
        return "CommandExecutionException [" + super.toString() + "]";
    }

}
