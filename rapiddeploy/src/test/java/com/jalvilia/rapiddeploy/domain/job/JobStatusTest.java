/*
 * Checks JobStatus: the groups it provides for job lists, the error and halted flags of a few
 * statuses, and JobRequest.changeStatus, which refuses to move a finished job.
 */
package com.jalvilia.rapiddeploy.domain.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilia.rapiddeploy.exceptions.InvalidJobStatusException;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class JobStatusTest {

    @Test
    void queuedJobsAreTheRunningAndHaltedOnesAndNeverFinished() {
        // Every running and halted status counts as queued.
        List<JobStatus> queued = Arrays.asList(JobStatus.getAllForQueuedJobs());
        assertTrue(queued.containsAll(Arrays.asList(JobStatus.getAllForRunningJobs())));
        assertTrue(queued.containsAll(Arrays.asList(JobStatus.getAllForHaltedJobs())));
        for (JobStatus status : JobStatus.values()) {
            // For every status, isFinished holds exactly when the status is in the previous-jobs
            // group, and no queued status is finished.
            assertEquals(status.isFinished(), Arrays.asList(JobStatus.getAllForPreviousJobs()).contains(status), status.name());
            assertFalse(queued.contains(status) && status.isFinished(), status.name());
        }
        // Statuses that are only scheduled, batched or requested are kept out of the queued group.
        assertFalse(queued.contains(JobStatus.SCHEDULED) || queued.contains(JobStatus.BATCHED) || queued.contains(JobStatus.REQUESTED));
    }

    @Test
    void cancelledAndRejectedAreNotErrors() {
        assertTrue(JobStatus.TIMED_OUT.isFinishedWithError() && JobStatus.UNEXECUTABLE.isFinishedWithError());
        // A cancelled or rejected job is finished but not counted as an error.
        assertFalse(JobStatus.CANCELLED.isFinishedWithError() || JobStatus.REJECTED.isFinishedWithError());
        assertTrue(JobStatus.STEP_HALTED.isHalted() && JobStatus.REQUESTED_SCHEDULED.isApprovalRequested());
    }

    @Test
    void finishedJobKeepsItsStatus() throws Exception {
        JobRequest request = new PromoteJobRequest("project", "1.0", "user");
        // changeStatus returns true when the status changes and false when the job already has it.
        assertTrue(request.changeStatus(JobStatus.STARTING));
        assertFalse(request.changeStatus(JobStatus.STARTING));
        assertTrue(request.changeStatus(JobStatus.CANCELLED));
        assertFalse(request.changeStatus(JobStatus.CANCELLED));
        // Once the job is cancelled, moving it back to executing throws, and the status stays
        // cancelled.
        assertThrows(InvalidJobStatusException.class, () -> request.changeStatus(JobStatus.EXECUTING));
        assertEquals(JobStatus.CANCELLED, request.getStatus());
    }
}
