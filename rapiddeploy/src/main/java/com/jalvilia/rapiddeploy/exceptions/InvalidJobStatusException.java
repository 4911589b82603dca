/*
 * Checked exception for an invalid job status; because it extends JobHandlerException, any catch
 * of JobHandlerException also receives it.
 */
package com.jalvilia.rapiddeploy.exceptions;

public class InvalidJobStatusException extends JobHandlerException {

    private static final long serialVersionUID = 1L;

    public InvalidJobStatusException() {
        super();
    }

    public InvalidJobStatusException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidJobStatusException(String message) {
        super(message);
    }

    /**
     * When only a cause is given, the message becomes cause.toString(), or null if the cause is
     * null.
     */
    public InvalidJobStatusException(Throwable cause) {
        super(cause);
    }

}
