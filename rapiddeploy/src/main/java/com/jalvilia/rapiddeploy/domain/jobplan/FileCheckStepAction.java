/*
 * Holds the settings of a file polling step action; it has only getters, so the values come from
 * the plan XML through field access. The three boolean flags choose which kinds of change count,
 * and the try count and the interval with its unit bound the polling.
 */
package com.jalvilia.rapiddeploy.domain.jobplan;

/**
 * Polls a file on the server's hosts until its size, date or content changes.
 */
public class FileCheckStepAction extends AbstractServerStepAction {

    private static final long serialVersionUID = 1L;

    private String fullPath;

    private boolean checkSizeChange;

    private boolean checkDateChange;

    private boolean checkContentChange;

    /**
     * Boxed, so an element missing from the XML reads as null rather than 0.
     */
    private Integer numberOfTries;

    private Integer pollingInterval;

    /** seconds, minutes, hours or days. */
    private String pollingIntervalMode = "seconds";

    public String getFullPath() {
        return fullPath;
    }

    public boolean isCheckSizeChange() {
        return checkSizeChange;
    }

    public boolean isCheckDateChange() {
        return checkDateChange;
    }

    public boolean isCheckContentChange() {
        return checkContentChange;
    }

    public Integer getNumberOfTries() {
        return numberOfTries;
    }

    public Integer getPollingInterval() {
        return pollingInterval;
    }

    public String getPollingIntervalMode() {
        return pollingIntervalMode;
    }
}
