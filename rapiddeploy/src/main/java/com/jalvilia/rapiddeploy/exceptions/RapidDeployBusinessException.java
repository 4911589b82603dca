package com.jalvilia.rapiddeploy.exceptions;

/**
 *
 *
 * The checked business exception base class for the application.
 */
public class RapidDeployBusinessException extends Exception {

    private static final long serialVersionUID = 6374012494944772411L;

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Exception#Exception()
     */
    public RapidDeployBusinessException() {
        super();
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Exception#Exception(java.lang.String, java.lang.Throwable)
     */
    public RapidDeployBusinessException(String message, Throwable cause) {
        super(message, cause);
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Exception#Exception(java.lang.String)
     */
    public RapidDeployBusinessException(String message) {
        super(message);
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Exception#Exception(java.lang.Throwable)
     */
    public RapidDeployBusinessException(Throwable cause) {
        // Throwable sets the message to cause.toString() here, so the description is non-null
        // whenever the cause is.
        super(cause);
    }

    /**
     * This returns the same text as getMessage, which is null after the no-argument constructor.
     */
    public String getErrorDescription() {
        return this.getMessage();
    }

    /**
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Subclasses wrap this again, so both labels appear around "<class name>: message".
        return "RapidDeployBusinessException [" + super.toString() + "]";
    }

}
