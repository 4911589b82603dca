/*
 * Unchecked exception, since RapidDeployException extends RuntimeException, so unlike the checked
 * package lookup exception, callers need not declare it.
 */
package com.jalvilia.rapiddeploy.exceptions;

public class NoPackagesInStoreException extends RapidDeployException {

    private static final long serialVersionUID = 6153021094588731925L;

    /**
     * Without arguments, the message and the cause are both null.
     */
    public NoPackagesInStoreException() {
        super();
    }

    public NoPackagesInStoreException(String message, Throwable cause) {
        super(message, cause);
    }

    public NoPackagesInStoreException(String message) {
        super(message);
    }

    public NoPackagesInStoreException(Throwable cause) {
        super(cause);
    }

}
