/*
 * Checked business exception for a rejected command that carries only a message, because no
 * constructor here accepts a cause.
 */
package com.jalvilia.rapiddeploy.exceptions;

/**
 *
 * The exception class for rejected Command.
 *
 */
public class CommandRejectionException extends RapidDeployBusinessException {

    private static final long serialVersionUID = 6577887681191809343L;

    public CommandRejectionException(String errorDescription) {
        super(errorDescription);
    }

    /**
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // The output nests two prefixes: "CommandRejectionException [RapidDeployBusinessException
        // [" followed by the class name, a colon, the message and "]]".
        return "CommandRejectionException [" + super.toString() + "]";
    }

}
