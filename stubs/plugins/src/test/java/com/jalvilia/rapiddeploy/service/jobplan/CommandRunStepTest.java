package com.jalvilia.rapiddeploy.service.jobplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlan;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlanData;
import com.jalvilia.rapiddeploy.service.LocalTargets;
import com.jalvilia.rapiddeploy.service.ServerContext;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;

class CommandRunStepTest {

    private static final String PLAN = "<jobPlanData><executionPolicy>Individual</executionPolicy><pipelines><pipeline>"
            + "<steps><step><commandRunAction><serverName>%s</serverName><commandAndArgs>%s</commandAndArgs>"
            + "<successString>%s</successString></commandRunAction></step></steps></pipeline></pipelines></jobPlanData>";

    /** Runs a plan of one step running the command on a new server of the local transport, and answers its ended job. */
    private static JobRequest run(String name, String command, String successString) throws Exception {
        LocalTargets.store(name + "-srv");
        ServerContext.signInAsSuperUser();
        JobPlanService jobPlanService = ServerContext.get().getBean(JobPlanService.class);
        JobPlan plan = new JobPlan();
        plan.setName(name + "-plan");
        JobPlanData data = XMLFileToObjectReader.xmlToObject(JobPlanData.class,
                String.format(PLAN, name + "-srv", command, successString));
        List<Message> msgs = jobPlanService.createPlan(plan, data);
        assertFalse(Message.hasAnyError(msgs));

        msgs = jobPlanService.runJobPlan(plan.getId(), name + " run", null);
        assertFalse(Message.hasAnyError(msgs));
        Matcher id = Pattern.compile("Job Id \\[(\\d+)\\]").matcher(msgs.get(0).getDetail());
        assertTrue(id.find(), msgs.get(0).getDetail());
        return LocalTargets.waitForEnd(Integer.valueOf(id.group(1)));
    }

    @Test
    void runsTheCommandOfAPipelineStepOnTheTargetServer() throws Exception {
        JobRequest job = run("CRS", "echo step-ran-on-$(hostname)", "step-ran-on");
        String log = FileUtils.readFileToString(new File(job.getLogfile()), StandardCharsets.UTF_8);
        assertEquals(JobStatus.COMPLETED, job.getStatus());
        assertTrue(log.contains("step-ran-on-"), log);
    }

    @Test
    void runsACommandWithQuotesAndVariablesAsWritten() throws Exception {
        JobRequest job = run("CRQ", "x='it is'; echo \"$x quoted\"", "it is quoted");
        assertEquals(JobStatus.COMPLETED, job.getStatus(), FileUtils.readFileToString(new File(job.getLogfile()), StandardCharsets.UTF_8));
    }

    @Test
    void givesTheLoggerBackItsLevelAfterTheStep() throws Exception {
        assertEquals(JobStatus.COMPLETED, run("CRL", "echo done", "done").getStatus());
        assertEquals(Level.INFO, Logger.getLogger("com.jalvilia").getLevel());
        assertFalse(Logger.getLogger("com.jalvilia").getAdditivity());
    }
}
