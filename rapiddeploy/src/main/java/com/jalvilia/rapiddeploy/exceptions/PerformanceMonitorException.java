/*
 * Checked business exception for performance monitoring errors that carries only a message and
 * prefixes its class name in toString.
 */
package com.jalvilia.rapiddeploy.exceptions;

/**
 *
 * The exception class for Performance Monitoring.
 *
 */
public class PerformanceMonitorException extends RapidDeployBusinessException {

    private static final long serialVersionUID = -6502573215952730675L;

    public PerformanceMonitorException(String errorDescription) {
        super(errorDescription);
    }

    /**
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // The message "p" prints as "PerformanceMonitorException [RapidDeployBusinessException
        // [com.jalvilia.rapiddeploy.exceptions.PerformanceMonitorException: p]]".
        return "PerformanceMonitorException [" + super.toString() + "]";
    }

}
