package com.jalvilia.rapiddeploy.utilities.progress;

/**
 * Progress of a task of an orchestration failure branch.
 */
public class FailureTaskProgressMonitor extends TaskProgressMonitor {

    private final String branchName;

    /**
     * Only branchName is kept here; name and clazz are passed on to TaskProgressMonitor.
     */
    public FailureTaskProgressMonitor(String branchName, String name, String clazz) {
        super(name, clazz);
        this.branchName = branchName;
    }

    public String getBranchName() {
        return branchName;
    }
}
