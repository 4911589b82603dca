/*
 * Checked business exception, unlike the unchecked NoPackagesInStoreException; each of its
 * constructors forwards the message and cause to the base class as given.
 */
package com.jalvilia.rapiddeploy.exceptions;

public class PackageNoFoundException extends RapidDeployBusinessException {

    private static final long serialVersionUID = -7861317798251088774L;

    public PackageNoFoundException() {
        super();
    }

    public PackageNoFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public PackageNoFoundException(String message) {
        super(message);
    }

    /**
     * A cause passed alone also supplies the message, as cause.toString().
     */
    public PackageNoFoundException(Throwable cause) {
        super(cause);
    }

}
