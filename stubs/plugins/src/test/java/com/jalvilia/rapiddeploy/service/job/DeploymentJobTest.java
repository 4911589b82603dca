package com.jalvilia.rapiddeploy.service.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.service.LocalTargets;
import com.jalvilia.rapiddeploy.service.ServerContext;
import com.jalvilia.rapiddeploy.service.fixture.FixtureProjects;
import com.jalvilia.rapiddeploy.service.fixture.WriteFileTask;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;

import java.io.File;
import java.nio.charset.StandardCharsets;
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
        msgs.forEach(System.out::println);
        assertFalse(Message.hasAnyError(msgs));
        Integer jobId = Integer.valueOf(msgs.stream().filter(m -> "Deployment Job ID".equals(m.getSummary())).findFirst()
                .get().getDetail());
        JobRequest job = LocalTargets.waitForEnd(jobId);
        String log = FileUtils.readFileToString(new File(job.getLogfile()), StandardCharsets.UTF_8);
        System.out.println(log);
        assertEquals(JobStatus.COMPLETED, job.getStatus());
        assertTrue(log.contains("EXECUTED TASK: Write greeting") && log.contains("EXECUTED TASK: Write done"), log);
        assertEquals(List.of("hello from DJT", "target done"), FileUtils.readLines(output, StandardCharsets.UTF_8));
    }

    @Test
    void aFailingTaskRunsTheFailureBranchAndFailsTheJob() throws Exception {
        LocalTargets.store("DJF-srv");
        LocalTargets.createInstallation("DJF-srv", "web");
        File output = new File(PropertyCache.getHome(), "DJF-output.txt");
        String write = "<task name=\"%s\" class=\"" + WriteFileTask.class.getName() + "\"><parameter name=\"file\">%s</parameter>"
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
}
