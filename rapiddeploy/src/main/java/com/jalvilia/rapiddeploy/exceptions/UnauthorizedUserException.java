package com.jalvilia.rapiddeploy.exceptions;

/**
 * The exception class for a user lacking a permission (unchecked, thrown by the authorization checks).
 */
public class UnauthorizedUserException extends RapidDeployException {

    private static final long serialVersionUID = -2811725302462096218L;

    public UnauthorizedUserException(String errorDescription) {
        super(errorDescription);
    }

    /**
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Wraps the parent's text in the class name, as in "UnauthorizedUserException [...]".
        return "UnauthorizedUserException [" + super.toString() + "]";
    }

}
