/*
 * Exercises JobService against the running server context, its Quartz scheduler and the job
 * repository. Scheduling, halting, resuming and cancelling use PlanRuns helpers that create and
 * wait for real jobs, while the listing and counting tests insert deployment and plugin rows
 * straight through JobRequestRepository with chosen statuses and request dates. A Quartz trigger
 * is looked up under the key JobReq-<id> in JobScheduler.SCHEDULE_GROUP_NAME, which shows whether
 * scheduling or cancelling reached Quartz. Several tests cancel jobs or delete their rows in
 * finally blocks so that rows left by one test do not enter another test's listings.
 */
package com.jalvilia.rapiddeploy.service.job;

import static com.jalvilia.rapiddeploy.domain.job.JobStatus.CANCELLED;
import static com.jalvilia.rapiddeploy.domain.job.JobStatus.COMPLETED;
import static com.jalvilia.rapiddeploy.domain.job.JobStatus.SCHEDULED;
import static com.jalvilia.rapiddeploy.domain.job.JobStatus.STEP_HALTED;
import static com.jalvilia.rapiddeploy.service.jobplan.PlanRuns.*;
import static org.junit.jupiter.api.Assertions.*;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.control.OperationType;
import com.jalvilia.rapiddeploy.domain.job.DeploymentJobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobCron;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.domain.job.PluginJobRequest;
import com.jalvilia.rapiddeploy.domain.security.SourceType;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.exceptions.JobHandlerException;
import com.jalvilia.rapiddeploy.exceptions.UnauthorizedUserException;
import com.jalvilia.rapiddeploy.repository.job.JobRequestRepository;
import com.jalvilia.rapiddeploy.service.ServerContext;
import com.jalvilia.rapiddeploy.service.admin.UserService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.TriggerKey;

class JobServiceTest {

    private final JobService jobService = jobs();

    /**
     * Quartz returns null when no trigger has that key, which the cancel test relies on.
     */
    static Trigger trigger(Integer jobId) throws Exception {
        return ServerContext.get().getBean("quartzScheduler", Scheduler.class)
                .getTrigger(new TriggerKey("JobReq-" + jobId, JobScheduler.SCHEDULE_GROUP_NAME));
    }

    static boolean contains(Collection<JobRequest> jobs, Integer jobId) {
        return jobs.stream().anyMatch(j -> j.getId().equals(jobId));
    }

    @Test
    void aDailyScheduleFiresThroughQuartzUntilCancelled() throws Exception {
        // As in the other tests, the second argument of cron is an offset in milliseconds from
        // now; a start 1500 ms ahead lets the first daily firing happen inside the polling loop
        // below.
        Integer scheduled = schedule("jsDaily", cron(JobCron.DAILY, 1500));
        assertNotNull(jobService.loadRequest(scheduled).getCronValue());
        assertTrue(contains(jobService.listAllPipelineScheduledJobs(), scheduled));
        assertNotNull(trigger(scheduled));
        List<JobRequest> runs = new ArrayList<>();
        // Polls at most 100 times at 100 ms, about ten seconds, and stops as soon as a child run
        // exists.
        for (int i = 0; i < 100 && runs.isEmpty(); i++) {
            Thread.sleep(100);
            runs.addAll(jobService.retrieveJobsByParent(scheduled));
        }
        assertEquals(1, runs.size());
        assertEquals(COMPLETED, finished(runs.get(0).getId()));
        // After its run the parent stays SCHEDULED because a daily job repeats.
        assertEquals(SCHEDULED, jobService.loadJobStatus(scheduled));

        ok(jobService.cancelJob("mvadmin", scheduled));
        assertEquals(CANCELLED, jobService.loadJobStatus(scheduled));
        // Cancelling must also remove the Quartz trigger.
        assertNull(trigger(scheduled));
    }

    @Test
    void reschedulesAScheduledJobToAFutureDateOnly() throws Exception {
        // One hour ahead, then moved to two hours and three hours; a negative offset is in the
        // past.
        Integer scheduled = schedule("jsLater", cron(JobCron.DOES_NOT_REPEAT, 3600_000));
        JobCron later = cron(JobCron.DOES_NOT_REPEAT, 7200_000);
        ok(jobService.rescheduleJob(scheduled, later));
        // Both the stored date and the next fire time must match within 1000 ms of the requested
        // start.
        assertEquals(later.getStartsOnDate().getTime(), jobService.loadRequest(scheduled).getScheduledDate().getTime(), 1000);
        assertEquals(later.getStartsOnDate().getTime(), trigger(scheduled).getNextFireTime().getTime(), 1000);
        JobCron latest = cron(JobCron.DOES_NOT_REPEAT, 10800_000);
        ok(plans().reschedulePipeline(scheduled, latest));
        assertEquals(latest.getStartsOnDate().getTime(), trigger(scheduled).getNextFireTime().getTime(), 1000);

        JobCron past = cron(JobCron.DOES_NOT_REPEAT, -3600_000);
        // The two reschedule methods reject a past date with different messages.
        assertEquals("Error on start date time, value must be set in future time.", jobService.rescheduleJob(scheduled, past).get(0).getDetail());
        assertEquals("Start date value must be set in future time.", plans().reschedulePipeline(scheduled, past).get(0).getDetail());
        ok(jobService.cancelJob("mvadmin", scheduled));
    }

    @Test
    void listsAHaltedJobUntilItIsCancelled() throws Exception {
        // A step with a manual action halts the job, which the listing and status checks depend
        // on.
        Integer jobId = run("jsHalted", "<step><manualAction/></step>");
        assertEquals(STEP_HALTED, waitFor(jobId, STEP_HALTED));
        assertTrue(contains(jobService.listAllCurrentJobs(), jobId));
        assertTrue(contains(jobService.listCurrentHaltedJobs(), jobId));
        assertTrue(jobService.hasCurrentUserHaltedJobs());
        assertTrue(jobService.displayJobDetails(jobId).stream().anyMatch(m -> m.getSummary().equals("Pipeline Job Status")
                && m.getDetail().equals("STEP_HALTED")));

        ok(jobService.cancelJob("mvadmin", jobId));
        assertEquals(CANCELLED, finished(jobId));
        assertFalse(contains(jobService.listCurrentHaltedJobs(), jobId));
    }

    @Test
    void onlyAHaltedJobIsResumedOrSkippedAndOnlyByAUserWithTheRight() throws Exception {
        Integer jobId = run("jsDone", QUICK_STEP);
        assertEquals(COMPLETED, finished(jobId));
        assertEquals("ERROR, Resume operation is not allowed. Job is NOT halted.", jobService.resumeJob(jobId).get(0).getDetail());
        assertEquals("ERROR, Skip operation is not allowed. Job is NOT halted.", jobService.skipJob(jobId).get(0).getDetail());
        // A null job id is reported as a message rather than thrown.
        assertEquals("ERROR, Job ID is EMPTY", jobService.cancelJob("mvadmin", null).get(0).getDetail());
        assertEquals("WARN, Only Deployment Jobs can be RERUN", rerun(jobId));

        // The password passed here is the one used to sign in below; this user is expected to lack
        // the rights to cancel or resume.
        bean(UserService.class).createUser(new UserDetail("jsNobody", null, true, SourceType.RD, new HashSet<>(), "No", "Body",
                "no rights", null, "secret"));
        ServerContext.signIn("jsNobody", "secret");
        try {
            assertThrows(UnauthorizedUserException.class, () -> jobService.cancelJob("jsNobody", jobId));
            assertThrows(UnauthorizedUserException.class, () -> jobService.resumeJob(jobId));
        } finally {
            ServerContext.signInAsSuperUser();
        }
    }

    /**
     * rerunDeployment returns null for a job it cannot rerun and puts the reason first in msgs.
     */
    String rerun(Integer jobId) {
        List<Message> msgs = new ArrayList<>();
        assertNull(jobService.rerunDeployment(msgs, jobId));
        return msgs.get(0).getDetail();
    }

    static DeploymentJobRequest deployment(String config, String version, JobStatus status, int minutesAgo) {
        return deployment("jsProject", config, version, status, minutesAgo);
    }

    static DeploymentJobRequest deployment(String project, String config, String version, JobStatus status, int minutesAgo) {
        // Server, install and environment names are fixed; only project, configuration, version,
        // status and age vary.
        DeploymentJobRequest job = new DeploymentJobRequest(project, "jsServer", null, "jsInstall", "jsEnv", config, version,
                "mvadmin", null, null, null, false);
        job.setStatus(status);
        // 60_000L keeps the product in long arithmetic; as an int, minutes beyond 35,791 would
        // overflow.
        job.setRequestDate(new Date(System.currentTimeMillis() - minutesAgo * 60_000L));
        // Finished statuses get an end date equal to the request date; unfinished ones get none.
        job.setEndDate(status.isFinished() ? job.getRequestDate() : null);
        bean(JobRequestRepository.class).insert(job, false);
        return job;
    }

    @Test
    void listsAndCountsTheStoredDeploymentsOfAProject() {
        Integer first = deployment("jsA", "1.0", COMPLETED, 30).getId();
        Integer second = deployment("jsA", "1.1", JobStatus.FAILED, 20).getId();
        Integer other = deployment("jsB", "1.0", COMPLETED, 15).getId();
        Integer running = deployment("jsB", "1.1", JobStatus.EXECUTING, 10).getId();
        // Previous jobs are the finished rows, oldest first: first (30 minutes ago), second (20),
        // other (15); the executing row appears only among current jobs.
        assertEquals(List.of(first, second, other), jobService.listPreviousJobs("jsProject", null, null, null).stream().map(JobRequest::getId).toList());
        assertEquals(List.of(running), jobService.listCurrentJobs("jsProject", null, null, null).stream().map(JobRequest::getId).toList());
        DeploymentJobRequest criteria = new DeploymentJobRequest();
        criteria.setProjectName("jsProject");
        assertEquals(4L, jobService.countByCriteria(criteria));
        // One status per configuration, taken from its most recent row: jsA is FAILED (20 minutes
        // ago beats 30) and jsB is EXECUTING (10 beats 15); sorting makes the order fixed.
        assertEquals(List.of("jsA:FAILED", "jsB:EXECUTING"), jobService.getStatusByProject(criteria).stream()
                .map(s -> s.getApplicationName() + ":" + s.getStatus()).sorted().toList());
        criteria.setStatus(COMPLETED);
        // Filtered to COMPLETED the list is newest first: other (15 minutes ago) before first
        // (30).
        assertEquals(List.of(other, first), jobService.listByCriteria(criteria).stream().map(JobRequest::getId).toList());
        assertEquals(2, jobService.listDeploymentJobsForTargetsVisualization("jsProject").size());
        // Only the executing row is removed; the finished jsProject rows stay in the repository.
        bean(JobRequestRepository.class).deleteById(running);
    }

    @Test
    void listsEveryDeploymentRequestedAtTheSameTime() {
        JobRequestRepository repository = bean(JobRequestRepository.class);
        Date date = new Date();
        List<Integer> ids = new ArrayList<>();
        for (JobStatus status : List.of(COMPLETED, COMPLETED, JobStatus.EXECUTING, JobStatus.EXECUTING)) {
            // All four rows get the same request date, so the lists must still return each of them
            // and keep them in id order.
            DeploymentJobRequest job = deployment("jsSame", "jsA", "1.0", status, 0);
            job.setRequestDate(date);
            ids.add(repository.save(job).getId());
        }
        try {
            assertEquals(ids.subList(0, 2), jobService.listPreviousJobs("jsSame", null, null, null).stream().map(JobRequest::getId).toList());
            assertEquals(ids.subList(2, 4), jobService.listCurrentJobs("jsSame", null, null, null).stream().map(JobRequest::getId).toList());
        } finally {
            ids.forEach(repository::deleteById);
        }
    }

    @Test
    void listsTheScheduledJobsByKindTheRunningJobsAndTheLatestDeployedTargets() throws Exception {
        JobRequestRepository repository = bean(JobRequestRepository.class);
        // Six jobs of different kinds and states; among() below filters each listing down to these
        // ids, so rows from other tests do not affect the assertions.
        Integer pipeline = schedule("jsKinds", cron(JobCron.DOES_NOT_REPEAT, 3600_000));
        Integer deployment = deployment("jsKinds", "jsA", "1.0", SCHEDULED, 0).getId();
        PluginJobRequest plugin = new PluginJobRequest("localhost", "mvadmin", OperationType.download, "jsPlugin", "1.0");
        plugin.setStatus(SCHEDULED);
        repository.insert(plugin, false);
        PluginJobRequest running = new PluginJobRequest("localhost", "mvadmin", OperationType.upload, "jsPlugin", "1.0");
        running.setStatus(JobStatus.EXECUTING);
        repository.insert(running, false);
        Integer older = deployment("jsKinds", "jsA", "0.9", COMPLETED, 20).getId();
        Integer latest = deployment("jsKinds", "jsA", "0.8", COMPLETED, 10).getId();
        List<Integer> ids = List.of(pipeline, deployment, plugin.getId(), running.getId(), older, latest);
        try {
            // The three scheduled jobs, pipeline, deployment and plugin, appear here; the running
            // plugin and the completed deployments do not.
            assertEquals(ids.subList(0, 3), among(jobService.listAllScheduledJobs(), ids));
            assertEquals(List.of(pipeline), among(jobService.listAllPipelineScheduledJobs(), ids));
            assertEquals(List.of(deployment), among(jobService.listAllDeploymentScheduledJobs(), ids));
            assertEquals(List.of(plugin.getId()), among(jobService.listAllOtherScheduledJobs(), ids));
            assertEquals(List.of(running.getId()), among(jobService.listCurrentRunningJobs(), ids));
            // The latest deployed target is the row requested 10 minutes ago even though its
            // version 0.8 is lower than 0.9.
            assertEquals(List.of(latest), among(jobService.listAllLatestDeployedTargetJobs(), ids));
        } finally {
            // The pipeline job has a Quartz trigger, so it is cancelled rather than deleted; the
            // other rows are deleted.
            ok(jobService.cancelJob("mvadmin", pipeline));
            ids.subList(1, ids.size()).forEach(repository::deleteById);
        }
    }

    @Test
    void anUnexpectedErrorFinishesTheJobEvenWhenItsLogCannotBeWritten() {
        PluginJobRequest request = new PluginJobRequest("localhost", "mvadmin", OperationType.download, "jsPlugin", "1.0");
        request.setStatus(JobStatus.STARTING);
        // No command and a log file name that always throws, so handleUnexpectedError has no log
        // to write to.
        JobHandler<PluginJobRequest> handler = new JobHandler<>(request) {
            @Override
            protected JobCommand createCommand() {
                return null;
            }

            @Override
            protected String getLogFileName() throws JobHandlerException {
                throw new JobHandlerException("No log file.");
            }
        };
        handler.handleUnexpectedError(new IllegalStateException("Unexpected."));

        // The job must still end UNEXECUTABLE, and it has an id to delete afterwards.
        assertEquals(JobStatus.UNEXECUTABLE, request.getStatus());
        bean(JobRequestRepository.class).deleteById(request.getId());
    }

    /**
     * Keeps the order of ids, not of the listing, so the expected lists can be written in creation
     * order.
     */
    static List<Integer> among(Collection<JobRequest> jobs, List<Integer> ids) {
        return ids.stream().filter(id -> contains(jobs, id)).toList();
    }
}
