/*
 * Checked business exception for job cloning errors that carries only a message and adds a
 * class-name prefix to the base class toString text.
 */
package com.jalvilia.rapiddeploy.exceptions;

/**
 * The exception class for cloning Jobs
 *
 */
public class CloneException extends RapidDeployBusinessException {

    private static final long serialVersionUID = -6502573215952730675L;

    public CloneException(String errorDescription) {
        super(errorDescription);
    }

    /**
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // The prefixes nest, so the message "x" prints as "CloneException
        // [RapidDeployBusinessException [com.jalvilia.rapiddeploy.exceptions.CloneException: x]]".
        return "CloneException [" + super.toString() + "]";
    }

}
