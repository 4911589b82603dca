/*
 * Checked business exception for invalid command invocation; its message is also what
 * getErrorDescription returns, and a cause can optionally be chained to it.
 */
package com.jalvilia.rapiddeploy.exceptions;

/**
 *
 * The exception class for invalid command invocation.
 *
 */
public class CommandInvocationException extends RapidDeployBusinessException {

    private static final long serialVersionUID = -1437872371272064591L;

    public CommandInvocationException(String errorDescription) {
        super(errorDescription);
    }

    public CommandInvocationException(String errorDescription, Throwable cause) {
        super(errorDescription, cause);
    }

    /**
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // The prefix stacks on the base class prefix, so the message "m" prints as
        // "CommandInvocationException [RapidDeployBusinessException
        // [com.jalvilia.rapiddeploy.exceptions.CommandInvocationException: m]]".
        return "CommandInvocationException [" + super.toString() + "]";
    }

}
