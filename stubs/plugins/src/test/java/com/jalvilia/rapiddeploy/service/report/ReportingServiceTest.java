package com.jalvilia.rapiddeploy.service.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilia.rapiddeploy.domain.job.DeploymentJobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.plugins.report.local.LocalReportHandler;
import com.jalvilia.rapiddeploy.repository.job.JobRequestRepository;
import com.jalvilia.rapiddeploy.service.ServerContext;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ReportingServiceTest {

    private final ReportingService reportingService = ServerContext.get().getBean(ReportingService.class);

    @BeforeEach
    void signIn() {
        ServerContext.signInAsSuperUser();
    }

    private static DeploymentJobRequest storeJob(String project, String version, String requested) throws Exception {
        DeploymentJobRequest job = new DeploymentJobRequest(project, "RstServer", "localhost", "RstInst", "DEFAULT", null,
                version, "mvadmin", null, null, null, false);
        job.setRequestDate(new SimpleDateFormat("dd-MM-yyyy HH:mm").parse(requested));
        job.setStatus(JobStatus.COMPLETED);
        ServerContext.get().getBean(JobRequestRepository.class).insert(job);
        return job;
    }

    @Test
    void generatesTheDeploymentJobsOfAPeriodAsCsv() throws Exception {
        assertTrue(reportingService.getAllReportingPlugins().stream().anyMatch(LocalReportHandler.class::isInstance));
        storeJob("RstProject", "0.9", "31-12-2023 23:59");
        DeploymentJobRequest first = storeJob("RstProject", "1.0", "01-01-2024 00:00");
        DeploymentJobRequest last = storeJob("RstProject", "1.1", "31-01-2024 23:30");
        storeJob("RstOther", "2.0", "15-01-2024 10:00");
        storeJob("RstProject", "1.2", "01-02-2024 00:00");

        PluginData data = reportingService.loadReportingPlugin(LocalReportHandler.PLUGIN_NAME, PluginType.report, null).getPluginData();
        data.setFieldValue("fromDate", "01-01-2024");
        data.setFieldValue("toDate", "31-01-2024");
        data.setFieldValue("projectName", "RstProject");
        String[] lines = new String(reportingService.generateReport(LocalReportHandler.PLUGIN_NAME, data), StandardCharsets.UTF_8)
                .split("\r\n");
        assertEquals(3, lines.length, String.join("\n", lines));
        assertEquals("Id,Project,Server,Host,Installation,Version,Status,User,Requested,Started,Ended", lines[0]);
        assertEquals(first.getId() + ",RstProject,RstServer,localhost,RstInst,1.0,Completed,mvadmin,2024-01-01 00:00:00,,", lines[1]);
        assertTrue(lines[2].startsWith(last.getId() + ",RstProject,RstServer,localhost,RstInst,1.1,"), lines[2]);
    }
}
