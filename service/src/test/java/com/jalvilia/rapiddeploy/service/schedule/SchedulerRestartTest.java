/*
 * Schedules a plan of one quick step to start five seconds later without repeating, restarts the
 * server context before it is due, and still expects the pipeline job to finish as completed, so
 * the schedule is picked up again after the restart.
 */
package com.jalvilia.rapiddeploy.service.schedule;

import static com.jalvilia.rapiddeploy.service.jobplan.PlanRuns.cron;
import static com.jalvilia.rapiddeploy.service.jobplan.PlanRuns.finished;
import static com.jalvilia.rapiddeploy.service.jobplan.PlanRuns.schedule;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvilia.rapiddeploy.domain.job.JobCron;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.service.ServerContext;

import org.junit.jupiter.api.Test;

class SchedulerRestartTest {

    @Test
    void aScheduledJobRunsAfterARestart() throws InterruptedException {
        Integer jobId = schedule("restarted", cron(JobCron.DOES_NOT_REPEAT, 5000));
        ServerContext.restart();
        assertEquals(JobStatus.COMPLETED, finished(jobId));
    }
}
