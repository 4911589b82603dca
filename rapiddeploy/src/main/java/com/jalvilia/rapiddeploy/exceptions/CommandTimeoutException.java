/*
 * Checked business exception for a command that timed out; it carries only a descriptive message
 * and has no cause.
 */
package com.jalvilia.rapiddeploy.exceptions;

/**
 * The exception class for timed out commands.
 *
 */
public class CommandTimeoutException extends RapidDeployBusinessException {

    private static final long serialVersionUID = -1151519130149304042L;

    public CommandTimeoutException(String errorDescription) {
        super(errorDescription);
    }

    /**
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // The two prefixes nest, so "t" prints as "CommandTimeoutException
        // [RapidDeployBusinessException
        // [com.jalvilia.rapiddeploy.exceptions.CommandTimeoutException: t]]".
        return "CommandTimeoutException [" + super.toString() + "]";
    }

}
