/*
 * Checked business exception for a skipped command, so callers must catch or declare it; it
 * carries a message only.
 */
package com.jalvilia.rapiddeploy.exceptions;

/**
 * The exception class for skipped Command.
 *
 */
public class CommandSkipException extends RapidDeployBusinessException {

    private static final long serialVersionUID = -1151519130149304042L;

    public CommandSkipException(String errorDescription) {
        super(errorDescription);
    }

    /**
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // This wraps the base class output, so the message "s" gives "CommandSkipException
        // [RapidDeployBusinessException [com.jalvilia.rapiddeploy.exceptions.CommandSkipException:
        // s]]".
        return "CommandSkipException [" + super.toString() + "]";
    }

}
