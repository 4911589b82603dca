package com.jalvilia.rapiddeploy.exceptions;

/**
 * The {@link RuntimeException} base class for the application.
 *
 */
public class RapidDeployException extends RuntimeException {

    private static final long serialVersionUID = -5885217804939507462L;

    /*
     * (non-Javadoc)
     *
     * @see java.lang.RuntimeException#RuntimeException()
     */
    public RapidDeployException() {
        // This is unchecked, so it and its subclasses need no throws clause, and they escape
        // catches of RapidDeployBusinessException.
        super();
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.RuntimeException#RuntimeException(java.lang.String,
     * java.lang.Throwable)
     */
    public RapidDeployException(String message, Throwable cause) {
        super(message, cause);
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.RuntimeException#RuntimeException(java.lang.String)
     */
    public RapidDeployException(String message) {
        super(message);
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.RuntimeException#RuntimeException(java.lang.Throwable)
     */
    public RapidDeployException(Throwable cause) {
        // With only a cause, the message becomes cause.toString(), or null when the cause is null.
        super(cause);
    }

}
