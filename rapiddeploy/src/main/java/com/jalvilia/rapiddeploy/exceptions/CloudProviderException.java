/*
 * Checked exception that extends Exception directly, so a catch of RapidDeployBusinessException
 * does not intercept it; each constructor passes its message and cause through unchanged.
 */
package com.jalvilia.rapiddeploy.exceptions;

public class CloudProviderException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * With no arguments, getMessage and getCause both return null.
     */
    public CloudProviderException() {
    }

    public CloudProviderException(Exception exception) {
        super(exception);
    }

    public CloudProviderException(String message) {
        super(message);
    }

    public CloudProviderException(String message, Exception exception) {
        super(message, exception);
    }

}
