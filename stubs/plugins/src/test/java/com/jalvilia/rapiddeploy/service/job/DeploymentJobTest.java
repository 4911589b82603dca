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
        FixtureProjects.store("DJT-project", "DJT-srv.web.app", "hello from DJT", output, "1.0");

        JobService jobService = ServerContext.get().getBean(JobService.class);
        List<Message> msgs = jobService.requestDeployment("DJT-project", "DJT-srv", "web", "app", "1.0", false);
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
}
