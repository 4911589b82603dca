/*
 * Carries a message, and optionally a cause, for approval failures through the
 * RapidDeployBusinessException constructors, and wraps the parent's toString text in its own class
 * name.
 */
package com.jalvilia.rapiddeploy.exceptions;

/**
 * The exception class for approval requests and decisions.
 */
public class ApprovalException extends RapidDeployBusinessException {

    private static final long serialVersionUID = 4417349327052380371L;

    public ApprovalException(String errorDescription) {
        super(errorDescription);
    }

    public ApprovalException(String errorDescription, Throwable cause) {
        super(errorDescription, cause);
    }

    /**
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "ApprovalException [" + super.toString() + "]";
    }

}
