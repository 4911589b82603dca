/*
 * Checked business exception with all four base constructors, so it can carry a message, a cause,
 * both, or neither.
 */
package com.jalvilia.rapiddeploy.exceptions;

public class SkipOnFailureTaskException extends RapidDeployBusinessException {

    private static final long serialVersionUID = 6907475649348109641L;

    public SkipOnFailureTaskException() {
        super();
    }

    public SkipOnFailureTaskException(String message, Throwable cause) {
        super(message, cause);
    }

    public SkipOnFailureTaskException(String message) {
        super(message);
    }

    /**
     * With a cause only, getErrorDescription returns cause.toString(), and it returns null if the
     * cause is null.
     */
    public SkipOnFailureTaskException(Throwable cause) {
        super(cause);
    }

}
