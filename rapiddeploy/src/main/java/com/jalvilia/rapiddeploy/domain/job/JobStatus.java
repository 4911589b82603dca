/*
 * Job states, each with text shown to users and stored in JobRequest by name. Three private arrays
 * group the running, halted and finished states. The getAllFor* methods return copies, or a fresh
 * concatenation for queued jobs, so callers cannot change the groups. isFinished checks membership
 * in the finished group, and JobRequest.changeStatus relies on it to freeze finished jobs.
 * SUBMITTED, REQUESTED, REQUESTED_SCHEDULED, SCHEDULED and BATCHED belong to no array.
 */
package com.jalvilia.rapiddeploy.domain.job;

/**
 * Life cycle of a job request: waiting (submitted, approval, schedule, parent), queued and running,
 * halted for a user, and the finished states.
 */
public enum JobStatus {
    SUBMITTED("Submitted"),
    REQUESTED("Requested"),
    REQUESTED_SCHEDULED("Requested (Scheduled)"),
    REQUESTED_EXECUTING("Requested (Executing)"),
    SCHEDULED("Scheduled"),
    BATCHED("Batched"),
    STARTING("Starting"),
    EXECUTING("Executing"),
    JOB_HALTED("Job Halted"),
    TASK_HALTED("Task Halted"),
    STEP_HALTED("Step Halted"),
    RESUMING("Resuming"),
    SKIPPING("Skipping"),
    COMPLETED("Completed"),
    FAILED("Failed"),
    TIMED_OUT("Timed Out"),
    UNEXECUTABLE("Unexecutable"),
    CANCELLED("Cancelled"),
    REJECTED("Rejected");

    /**
     * REQUESTED_EXECUTING counts as running here and also as awaiting approval in
     * isApprovalRequested.
     */
    private static final JobStatus[] RUNNING = { STARTING, EXECUTING, RESUMING, SKIPPING, REQUESTED_EXECUTING };
    private static final JobStatus[] HALTED = { JOB_HALTED, TASK_HALTED, STEP_HALTED };
    /**
     * This array alone decides isFinished, so a new end state must be added here or changeStatus
     * will still let it move on.
     */
    private static final JobStatus[] PREVIOUS = { COMPLETED, FAILED, TIMED_OUT, UNEXECUTABLE, CANCELLED, REJECTED };

    private final String displayText;

    JobStatus(String displayText) {
        this.displayText = displayText;
    }

    /** Jobs handed to the job manager (queued, running or halted). */
    public static JobStatus[] getAllForQueuedJobs() {
        // Running states first, then halted: 5 + 3 = 8 entries, in that order.
        JobStatus[] all = new JobStatus[RUNNING.length + HALTED.length];
        System.arraycopy(RUNNING, 0, all, 0, RUNNING.length);
        System.arraycopy(HALTED, 0, all, RUNNING.length, HALTED.length);
        return all;
    }

    public static JobStatus[] getAllForRunningJobs() {
        return RUNNING.clone();
    }

    public static JobStatus[] getAllForHaltedJobs() {
        return HALTED.clone();
    }

    /** The finished states. */
    public static JobStatus[] getAllForPreviousJobs() {
        return PREVIOUS.clone();
    }

    public static String getDisplayText(JobStatus status) {
        // A null status gives an empty string, so callers can display a job without a status.
        return status != null ? status.displayText : "";
    }

    public boolean isFinished() {
        for (JobStatus status : PREVIOUS) {
            if (status == this) {
                return true;
            }
        }
        return false;
    }

    /** Finished by a failure of the job itself (not cancelled, not rejected). */
    public boolean isFinishedWithError() {
        // CANCELLED and REJECTED are finished but return false here.
        return this == FAILED || this == TIMED_OUT || this == UNEXECUTABLE;
    }

    public boolean isHalted() {
        return this == JOB_HALTED || this == TASK_HALTED || this == STEP_HALTED;
    }

    /** Waiting for an approval decision. */
    public boolean isApprovalRequested() {
        return this == REQUESTED || this == REQUESTED_SCHEDULED || this == REQUESTED_EXECUTING;
    }

    public boolean isRequestedAndScheduled() {
        return this == REQUESTED_SCHEDULED;
    }

    public boolean isScheduled() {
        return this == SCHEDULED;
    }

    public boolean isBatched() {
        return this == BATCHED;
    }

    public boolean isStarting() {
        return this == STARTING;
    }

    public boolean isExecuting() {
        return this == EXECUTING;
    }

    public boolean isTaskHalted() {
        return this == TASK_HALTED;
    }

    public boolean isResumming() {
        return this == RESUMING;
    }

    public boolean isSkipping() {
        return this == SKIPPING;
    }

    public boolean isCompleted() {
        return this == COMPLETED;
    }

    public boolean isFailed() {
        return this == FAILED;
    }

    public boolean isUnexecutable() {
        return this == UNEXECUTABLE;
    }

    public boolean isCancelled() {
        return this == CANCELLED;
    }

    public boolean isRejected() {
        return this == REJECTED;
    }
}
