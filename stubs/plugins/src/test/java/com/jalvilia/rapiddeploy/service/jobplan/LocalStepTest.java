package com.jalvilia.rapiddeploy.service.jobplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlan;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlanData;
import com.jalvilia.rapiddeploy.domain.jobplan.TaskStepAction;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTask;
import com.jalvilia.rapiddeploy.plugins.step.local.LocalWriteFileStep;
import com.jalvilia.rapiddeploy.plugins.step.local.LocalWriteFileTask;
import com.jalvilia.rapiddeploy.service.LocalTargets;
import com.jalvilia.rapiddeploy.service.ServerContext;
import com.jalvilia.rapiddeploy.service.plugin.step.AbstractTaskPipelineStep;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/**
 * Job plans whose pipeline runs a step of a pipeline step plugin: the local write file step stand-in.
 */
class LocalStepTest {

    private static final String PLAN = "<jobPlanData><executionPolicy>Individual</executionPolicy><pipelines><pipeline>"
            + "<steps><step/></steps></pipeline></pipelines></jobPlanData>";

    private final JobPlanService jobPlanService = ServerContext.get().getBean(JobPlanService.class);

    /** Creates and runs a plan whose one step is the plugin's step, its fields filled in as the plan page does. */
    private JobStatus runPlan(String name, File file, String text) throws InterruptedException {
        ServerContext.signInAsSuperUser();
        AbstractTaskPipelineStep step = (AbstractTaskPipelineStep) jobPlanService.getAllStepPlugins().stream()
                .filter(LocalWriteFileStep.class::isInstance).findFirst().get();
        PluginData fields = step.convertStepActionToPluginData(null);
        fields.setFieldValue("file", file.getAbsolutePath());
        fields.setFieldValue("text", text);
        JobPlanData data = XMLFileToObjectReader.xmlToObject(JobPlanData.class, PLAN);
        data.getPipelines().get(0).getSteps().get(0).setAction(step.convertPluginDataToStepAction(fields));
        JobPlan plan = new JobPlan();
        plan.setName(name);
        List<Message> msgs = jobPlanService.createPlan(plan, data);
        assertFalse(Message.hasAnyError(msgs));

        msgs = jobPlanService.runJobPlan(plan.getId(), name + " run", null);
        assertFalse(Message.hasAnyError(msgs));
        Matcher id = Pattern.compile("Job Id \\[(\\d+)\\]").matcher(msgs.get(0).getDetail());
        assertTrue(id.find(), msgs.get(0).getDetail());
        return LocalTargets.waitForEnd(Integer.valueOf(id.group(1))).getStatus();
    }

    @Test
    void runsAPlanWhosePipelineStepWritesAFile() throws Exception {
        File file = new File(PropertyCache.getHome(), "ls/written.txt");
        assertEquals(JobStatus.COMPLETED, runPlan("LS-plan", file, "written by the step"));
        assertEquals("written by the step", FileUtils.readFileToString(file, StandardCharsets.UTF_8));
    }

    @Test
    void failsThePlanWhenTheStepsTaskFails() throws Exception {
        File folder = new File(PropertyCache.getHome(), "ls/folder");
        folder.mkdirs();
        assertEquals(JobStatus.FAILED, runPlan("LS-fail", folder, "not written"));
        assertTrue(folder.isDirectory());
    }

    @Test
    void reportsTheRequiredParameterAStepLacks() {
        TaskStepAction action = new TaskStepAction();
        action.setTask(new MvTask());
        action.getTask().setClazz(LocalWriteFileTask.class.getName());
        List<Message> msgs = jobPlanService.getAllStepPlugins().stream().filter(LocalWriteFileStep.class::isInstance).findFirst().get()
                .validateAction(action);
        assertEquals("ERROR, Task parameter [File] is required!.", msgs.get(0).getDetail(), msgs.toString());
    }
}
