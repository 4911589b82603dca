/*
 * Checked business exception for job handling and the parent of InvalidJobStatusException; its
 * four constructors forward to the base class unchanged.
 */
package com.jalvilia.rapiddeploy.exceptions;

public class JobHandlerException extends RapidDeployBusinessException {

    private static final long serialVersionUID = -7141922326277301015L;

    public JobHandlerException() {
        super();
    }

    public JobHandlerException(String message, Throwable cause) {
        super(message, cause);
    }

    public JobHandlerException(String message) {
        super(message);
    }

    /**
     * When only a cause is given, getErrorDescription returns the text of the cause's toString.
     */
    public JobHandlerException(Throwable cause) {
        super(cause);
    }

}
