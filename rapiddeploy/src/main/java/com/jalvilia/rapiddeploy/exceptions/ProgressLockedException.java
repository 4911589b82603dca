/*
 * Unchecked exception with the fixed message "Progress was locked." and no cause; its only
 * constructor takes no arguments.
 */
package com.jalvilia.rapiddeploy.exceptions;

public class ProgressLockedException extends RapidDeployException {

    private static final long serialVersionUID = -6675720206297206423L;

    public ProgressLockedException() {
        super("Progress was locked.");
    }
    
}
