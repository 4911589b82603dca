package com.jalvilia.rapiddeploy.service.job;

import static com.jalvilia.rapiddeploy.domain.job.JobCron.DOES_NOT_REPEAT;
import static com.jalvilia.rapiddeploy.domain.job.JobStatus.*;
import static com.jalvilia.rapiddeploy.service.jobplan.PlanRuns.*;
import static org.junit.jupiter.api.Assertions.*;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.domain.job.PipelineJobRequest;
import com.jalvilia.rapiddeploy.domain.jobplan.OrchestrationJob;
import com.jalvilia.rapiddeploy.domain.xml.blackout.BlackoutEntry;
import com.jalvilia.rapiddeploy.plugins.step.local.LocalWriteFileTask;
import com.jalvilia.rapiddeploy.repository.admin.ProjectRepository;
import com.jalvilia.rapiddeploy.repository.admin.ServerRepository;
import com.jalvilia.rapiddeploy.service.LocalTargets;
import com.jalvilia.rapiddeploy.service.ServerContext;
import com.jalvilia.rapiddeploy.service.admin.EnvironmentService;
import com.jalvilia.rapiddeploy.service.artifactrepository.ArtifactRepositoryHandlerFactory;
import com.jalvilia.rapiddeploy.service.fixture.FixtureProjects;
import com.jalvilia.rapiddeploy.service.security.SecurityFixtures;
import com.jalvilia.rapiddeploy.service.security.SecurityService;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

class DeploymentJobTest {

    @Test
    void deploysAPackageToThisMachineThroughTheLocalTransport() throws Exception {
        LocalTargets.store("DJT-srv");
        LocalTargets.createInstallation("DJT-srv", "web");
        File output = new File(PropertyCache.getHome(), "DJT-output.txt");
        FixtureProjects.store("DJT-project", "DJT-srv.web.app", "hello from DJT", output, "DJT-project-1.0");

        JobService jobService = ServerContext.get().getBean(JobService.class);
        List<Message> msgs = jobService.requestDeployment("DJT-project", "DJT-srv", "web", "app", "DJT-project-1.0", false);
        assertFalse(Message.hasAnyError(msgs));
        Integer jobId = Integer.valueOf(msgs.stream().filter(m -> "Deployment Job ID".equals(m.getSummary())).findFirst()
                .get().getDetail());
        JobRequest job = LocalTargets.waitForEnd(jobId);
        String log = FileUtils.readFileToString(new File(job.getLogfile()), StandardCharsets.UTF_8);
        assertEquals(JobStatus.COMPLETED, job.getStatus());
        assertTrue(log.contains("EXECUTED TASK: Write greeting") && log.contains("EXECUTED TASK: Write done"), log);
        assertEquals(List.of("hello from DJT", "target done"), FileUtils.readLines(output, StandardCharsets.UTF_8));
    }

    @Test
    void aFailingTaskRunsTheFailureBranchAndFailsTheJob() throws Exception {
        LocalTargets.store("DJF-srv");
        LocalTargets.createInstallation("DJF-srv", "web");
        File output = new File(PropertyCache.getHome(), "DJF-output.txt");
        String write = "<task name=\"%s\" class=\"" + LocalWriteFileTask.class.getName() + "\"><parameter name=\"file\">%s</parameter>"
                + "<parameter name=\"text\">%s</parameter></task>";
        FixtureProjects.store("DJF-project", "DJF-srv.web.app", "hi", output, "DJF-project-1.0", "<batchDefinition><tasks>"
                + String.format(write, "Write to a folder", PropertyCache.getHome(), "fails") + "</tasks><failureBranches>"
                + "<failureBranch name=\"Undo\">" + String.format(write, "Write undone", "@@OUTPUT@@", "undone")
                + "</failureBranch></failureBranches></batchDefinition>");

        JobService jobService = ServerContext.get().getBean(JobService.class);
        List<Message> msgs = jobService.requestDeployment("DJF-project", "DJF-srv", "web", "app", "DJF-project-1.0", false);
        assertFalse(Message.hasAnyError(msgs));
        JobRequest job = LocalTargets.waitForEnd(Integer.valueOf(msgs.stream()
                .filter(m -> "Deployment Job ID".equals(m.getSummary())).findFirst().get().getDetail()));
        String log = FileUtils.readFileToString(new File(job.getLogfile()), StandardCharsets.UTF_8);
        assertEquals(JobStatus.FAILED, job.getStatus(), log);
        assertTrue(log.contains("FAILURE BRANCH: Undo") && log.contains("Deployment Execution Error"), log);
        assertEquals(List.of("undone"), FileUtils.readLines(output, StandardCharsets.UTF_8));

        // the package failed last time: a new deployment of it is refused
        msgs = jobService.requestDeployment("DJF-project", "DJF-srv", "web", "app", "DJF-project-1.0", false);
        assertEquals("Job Package has failed last execution time.", msgs.get(msgs.size() - 1).getDetail());
        // a target the package's dictionary lacks is refused
        LocalTargets.createInstallation("DJF-srv", "batch");
        msgs = jobService.requestDeployment("DJF-project", "DJF-srv", "batch", "app", "DJF-project-1.0", false);
        assertTrue(Message.hasAnyError(msgs));
        assertTrue(msgs.get(msgs.size() - 1).getDetail().startsWith("Target [DJF-srv.batch.app] not found"));
    }

    private final JobService jobService = jobs();

    /** Server P with the installation web; project P, whose package P-1 writes to the file answered. */
    static File fixture(String p) throws Exception {
        LocalTargets.store(p);
        LocalTargets.createInstallation(p, "web");
        File output = new File(PropertyCache.getHome(), p + ".txt");
        FixtureProjects.store(p, p + ".web.app", "hi", output, p + "-1");
        return output;
    }

    static Integer jobId(List<Message> msgs) {
        return Integer.valueOf(ok(msgs).stream().filter(m -> m.getSummary().endsWith("Job ID")).findFirst().get().getDetail());
    }

    Integer deploy(String p, String version) {
        return jobId(jobService.requestDeployment(p, p, "web", "app", version, false));
    }

    static JobStatus end(Integer jobId) throws Exception {
        return LocalTargets.waitForEnd(jobId).getStatus();
    }

    @Test
    void deploysAPackageWhoseOrchestrationHasTheDefaultNameAfterTheProjectRenamedIt() throws Exception {
        fixture("djo");
        ProjectRepository projects = bean(ProjectRepository.class);
        Project project = projects.loadProjectByName("djo");
        project.setOrchestrationFileName("djo-orchestration.xml");
        projects.save(project);
        assertEquals(COMPLETED, end(deploy("djo", "djo-1")));
    }

    @Test
    void schedulesADeploymentThatFiresThroughQuartzAndMeetsBlackoutsOfItsProjectGroupAndType() throws Exception {
        File output = fixture("djs");
        ok(bean(SecurityService.class).createProjectGroup("djs", List.of("djs"), null));
        Integer jobId = jobId(jobService.scheduleDeployment("djs", "djs", "web", "app", "djs-1", cron(DOES_NOT_REPEAT, 3000), false));
        assertEquals(SCHEDULED, jobService.loadJobStatus(jobId));
        Date to = new Date(System.currentTimeMillis() + 60_000);
        assertEquals(jobId, jobService.hasScheduledJobConflict(new BlackoutEntry("b", new Date(), to, null, null, "djs", "DEFAULT", true))
                .getId());
        assertNull(jobService.hasScheduledJobConflict(new BlackoutEntry("b", new Date(), to, null, null, "djs", "Live", true)));
        assertEquals(COMPLETED, end(jobId));
        assertEquals(List.of("hi", "target done"), FileUtils.readLines(output, StandardCharsets.UTF_8));
    }

    @Test
    void rollsBackToTheFormerSuccessfulPackage() throws Exception {
        fixture("djr");
        File packages = new File(ArtifactRepositoryHandlerFactory.getArtifactRepositoryType(bean(ProjectRepository.class)
                .loadProjectByName("djr")).getLocalRepositoryRoot());
        FileUtils.copyFile(new File(packages, "djr-1.zip"), new File(packages, "djr-2.zip"));
        Integer first = deploy("djr", "djr-1");
        assertEquals(COMPLETED, end(first));
        Integer second = deploy("djr", "djr-2");
        assertEquals(COMPLETED, end(second));
        List<Message> msgs = new ArrayList<>();
        JobRequest rollback = jobService.rollbackJob(msgs, second, false);
        ok(msgs);
        assertEquals("djr-1", JobRequest.getVersion(rollback));
        assertEquals(COMPLETED, end(rollback.getId()));
        assertNull(jobService.rollbackJob(msgs, first, false));
    }

    @Test
    void aDeploymentIsNeitherRerunNorRolledBackOntoADisabledServer() throws Exception {
        fixture("djd");
        Integer jobId = deploy("djd", "djd-1");
        assertEquals(COMPLETED, end(jobId));
        Server server = bean(ServerRepository.class).findByName("djd");
        server.setServerEnabled(false);
        bean(ServerRepository.class).save(server);
        List<Message> msgs = new ArrayList<>();
        assertFalse(jobService.isJobReRunnable(msgs, jobService.loadRequest(jobId)));
        assertFalse(jobService.isJobRollbackable(msgs, jobService.loadRequest(jobId), false));
    }

    @Test
    void aPipelineRequestsItsDeploymentAndRetriesItOnceCancelled() throws Exception {
        fixture("djp");
        OrchestrationJob job = new OrchestrationJob();
        job.setProjectName("djp");
        job.setVersion("djp-1");
        job.setTargetName("djp.web.app");
        job.setManualExecution(true);
        PipelineJobRequest pipeline = new PipelineJobRequest(null, "djp", null, null, null, "mvadmin", "note", null, false);
        ok(jobService.requestJob(pipeline, job));
        Integer halted = job.getJobIds().get(0);
        assertEquals(JOB_HALTED, waitFor(halted, JOB_HALTED));
        ok(jobService.cancelJob("mvadmin", halted));
        assertEquals(CANCELLED, finished(halted));
        job.setManualExecution(false);
        ok(jobService.retryJob(pipeline, job));
        assertNotEquals(halted, job.getJobIds().get(0));
        assertEquals(COMPLETED, end(job.getJobIds().get(0)));
    }

    @Test
    void aDeploymentToAnEnvironmentTypeRequiringApprovalRunsOnceApprovedAndNotWhenRejected() throws Exception {
        File output = fixture("dja");
        SecurityFixtures.createGroup("dja", List.of(), List.of());
        SecurityFixtures.createUser("dja", "dja");
        Integer web = bean(EnvironmentService.class).loadEnvironmentByDisplayNameAndServerName("web", "dja").getId();
        ok(bean(SecurityService.class).createEnvType("dja", false, List.of(web), null, List.of("dja"), null));
        Integer approved = deploy("dja", "dja-1");
        Integer rejected = deploy("dja", "dja-1");
        assertEquals(REQUESTED, jobService.loadJobStatus(approved));
        assertTrue(Message.hasAnyError(jobService.approveJob(approved, "mvadmin", "not of the group")));
        ok(jobService.approveJob(approved, "dja", "fine"));
        ok(jobService.rejectJob(rejected, "dja", "no"));
        assertEquals(COMPLETED, end(approved));
        assertEquals(REJECTED, jobService.loadJobStatus(rejected));
        assertEquals(2, FileUtils.readLines(output, StandardCharsets.UTF_8).size());
    }
}
