/*
 * Checked business exception for job validation errors that carries only a message and adds a
 * class-name prefix to the base toString.
 */
package com.jalvilia.rapiddeploy.exceptions;

/**
 * The exception class for Job Validations.
 *
 */
public class ValidationException extends RapidDeployBusinessException {

    private static final long serialVersionUID = -6502573215952730675L;

    public ValidationException(String errorDescription) {
        super(errorDescription);
    }

    /**
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // The prefixes nest, so "v" prints as "ValidationException [RapidDeployBusinessException
        // [com.jalvilia.rapiddeploy.exceptions.ValidationException: v]]".
        return "ValidationException [" + super.toString() + "]";
    }

}
