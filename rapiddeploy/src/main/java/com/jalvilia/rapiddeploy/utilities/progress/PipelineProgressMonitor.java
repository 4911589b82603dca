package com.jalvilia.rapiddeploy.utilities.progress;

/**
 * Progress of one part of a pipeline (a step, a job of a step, a failure pipeline), named and typed
 * for display; a step holds its jobs' monitors as weighted children.
 */
public class PipelineProgressMonitor extends ProgressMonitor {

    /**
     * Null for parts not tied to a job, as with the two-argument constructor.
     */
    private final Integer jobId;
    private final String name;
    private final String type;
    /**
     * Only a flag: setting it changes neither the value nor the parent.
     */
    private boolean skipped;

    public PipelineProgressMonitor(String name, String type) {
        this(null, name, type);
    }

    public PipelineProgressMonitor(Integer jobId, String name, String type) {
        this.jobId = jobId;
        this.name = name;
        this.type = type;
    }

    /**
     * Makes {@code child} a child of this monitor, moving it by up to {@code weight} (of 100).
     */
    public ProgressMonitor createChild(ProgressMonitor child, float weight) {
        // Unlike createChild(float), the caller supplies the child, so a typed monitor such as a
        // job's PipelineProgressMonitor can be weighted under this one. It throws
        // ProgressLockedException once this monitor or an ancestor is locked.
        return adopt(child, weight);
    }

    public Integer getJobId() {
        return jobId;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean isSkipped() {
        return skipped;
    }

    public void setSkipped(boolean skipped) {
        this.skipped = skipped;
    }
}
