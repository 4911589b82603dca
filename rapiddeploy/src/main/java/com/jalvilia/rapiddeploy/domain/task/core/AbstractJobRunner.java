package com.jalvilia.rapiddeploy.domain.task.core;

import com.jalvilia.rapiddeploy.domain.task.xjc.MvBatchDefinition;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvFailureBranch;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvParam;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTarget;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTask;
import com.jalvilia.rapiddeploy.exceptions.XMLToObjectException;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

/**
 * Base of the runners of tasks: runs one task with the job parameters and variables it shares with
 * the other tasks of the job. Its {@link #main(String[])} is the deployment runtime (setting
 * {@code deployment.class}): it runs the tasks of an orchestration file on the target it runs on.
 */
public abstract class AbstractJobRunner {

    private static final Log log = LogFactory.getLog(AbstractJobRunner.class);

    /** Job parameter: the name of the target (server.installation.configuration) the job deploys to. */
    public static final String TARGET_NAME = "targetName";

    /** Job parameter: the path of the deployment package on the target. */
    public static final String PACKAGE_FILE = "packageFile";

    /**
     * Runs a deployment: {@code <orchestration file> <target name> [<package file>]}. Exits with 0 when
     * every task ran, 1 when the deployment failed, 2 when the arguments or the file are wrong.
     */
    public static void main(String[] args) {
        // With fewer than two arguments it exits before reading any file.
        if (args.length < 2) {
            System.err.println("Usage: " + AbstractJobRunner.class.getName()
                    + " <orchestration file> <target name> [<package file>]");
            System.exit(2);
        }
        // Console logging is set up only when no log4j configuration has added appenders, so an
        // existing setup is neither duplicated nor replaced.
        if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
            BasicConfigurator.configure();
        }
        MvBatchDefinition batchDefinition;
        try {
            batchDefinition = XMLFileToObjectReader.xmlToObject(MvBatchDefinition.class, new File(args[0]));
        } catch (XMLToObjectException e) {
            System.err.println("Orchestration file [" + args[0] + "] cannot be read: " + e.getMessage());
            System.exit(2);
            // System.exit does not return. This return lets the compiler see batchDefinition as
            // assigned.
            return;
        }
        Map<String, Object> jobParameters = new HashMap<>();
        jobParameters.put(TARGET_NAME, args[1]);
        if (args.length > 2) {
            jobParameters.put(PACKAGE_FILE, args[2]);
        }
        System.exit(runBatch(batchDefinition, args[1], jobParameters, System.out) ? 0 : 1);
    }

    /**
     * Runs the active tasks of the orchestration in their order; a task that holds targets runs the tasks
     * of the target named {@code targetName} only. When a task fails, the tasks of the failure branches run.
     * Each task that ran is reported to {@code out} as a line of the deployment log (setting
     * {@code deployment.log.executed_task.string} and the like) followed by the task name.
     *
     * @return true when no task failed (failures of tasks that skip on failure do not count)
     */
    public static boolean runBatch(MvBatchDefinition batchDefinition, String targetName, Map<String, Object> jobParameters,
            PrintStream out) {
        // The caller's map is changed: tasks find the batch definition in it under
        // MvBatchDefinition.ID.
        jobParameters.put(MvBatchDefinition.ID, batchDefinition);
        // One map for the whole run, so outputs of earlier tasks are visible to later tasks and to
        // the failure branches.
        HashMap<Object, Object> jobVariables = new HashMap<>();
        // Holds the exceptions of tasks that failed but skip on failure; runTasks compares its
        // size before and after each task.
        ArrayList<Object> failures = new ArrayList<>();
        try {
            runTasks(batchDefinition.getMvTasks().getTask(), targetName, jobParameters, jobVariables, failures, out);
            out.println("Deployment to [" + targetName + "] finished: all tasks ran.");
            return true;
        } catch (Exception e) {
            out.println("Deployment to [" + targetName + "] failed: " + e);
            e.printStackTrace(out);
            // Every branch runs, in file order. A failing branch is reported and the next one
            // still runs; the result stays false.
            for (MvFailureBranch branch : batchDefinition.getMvFailureBranches()) {
                out.println(PropertyCache.getProperty("deployment.log.failure.branch.string") + " " + branch.getName());
                try {
                    runTasks(branch.getTask(), targetName, jobParameters, jobVariables, failures, out);
                } catch (Exception branchError) {
                    out.println("Failure branch [" + branch.getName() + "] failed: " + branchError);
                }
            }
            return false;
        } finally {
            out.flush();
        }
    }

    private static void runTasks(List<MvTask> tasks, String targetName, Map<String, Object> jobParameters,
            HashMap<Object, Object> jobVariables, ArrayList<Object> failures, PrintStream out) throws Exception {
        for (MvTask mvTask : tasks) {
            // Only "true", in any case, runs the task; "yes", "1" or a null value skip it.
            if (!Boolean.parseBoolean(mvTask.getActive())) {
                out.println(PropertyCache.getProperty("deployment.log.skipped_task.string") + " " + mvTask.getName());
                continue;
            }
            // A task with targets only holds other tasks: its class is never loaded, and only the
            // nested tasks of the target whose name equals targetName, case-sensitively, run.
            if (!mvTask.getTarget().isEmpty()) {
                for (MvTarget target : mvTask.getTarget()) {
                    if (Strings.CS.equals(targetName, target.getName())) {
                        runTasks(target.getTask(), targetName, jobParameters, jobVariables, failures, out);
                    }
                }
                continue;
            }
            // The class must be on the classpath, extend AbstractJalviLiaTask and have a
            // no-argument constructor. Errors here and in setTaskParams come before skipOnFailure
            // is looked at, so they always fail the deployment.
            AbstractJalviLiaTask task = (AbstractJalviLiaTask) Class.forName(mvTask.getClazz()).getDeclaredConstructor()
                    .newInstance();
            Map<String, Object> taskParams = new HashMap<>();
            for (MvParam param : mvTask.getParameter()) {
                // Duplicate parameter names keep the last value. Setters are called in HashMap
                // order, not file order.
                taskParams.put(param.getName(), param.getValue());
            }
            task.setTaskParams(taskParams);
            // If the list grew during runTask, this task failed and was skipped.
            int failed = failures.size();
            runTask(task, jobParameters, jobVariables, failures);
            out.println(PropertyCache.getProperty(failures.size() > failed ? "deployment.log.continuing_on_error.string"
                    : "deployment.log.executed_task.string") + " " + mvTask.getName());
            // Flushed after each task so the log is readable while the deployment still runs.
            out.flush();
        }
    }

    /**
     * Runs the task. Its output is kept in {@code jobVariables} under its output parameter. A failure
     * is rethrown, unless the task skips on failure: then it is logged and added to {@code failures}.
     */
    public static void runTask(AbstractJalviLiaTask task, Map<String, Object> jobParameters,
            HashMap<Object, Object> jobVariables, ArrayList<Object> failures) throws Exception {
        String taskName = task.getClass().getName();
        // The maps are handed over, not copied, so a task's changes are seen by later tasks.
        task.setJobParameters(jobParameters);
        task.setJobVariables(jobVariables);
        log.info("Running task [" + taskName + "].");
        try {
            task.execute();
        } catch (Exception e) {
            if (!task.isSkipOnFailure()) {
                log.error("Task [" + taskName + "] failed: " + e.getMessage(), e);
                throw e;
            }
            log.warn("Task [" + taskName + "] failed and is skipped: " + e.getMessage(), e);
            failures.add(e);
            // A skipped failure stores no output; an older value under the same output parameter
            // stays.
            return;
        }
        if (StringUtils.isNotBlank(task.getOutputParameter())) {
            // Null output is stored too. A later task with the same output parameter overwrites
            // the value.
            jobVariables.put(task.getOutputParameter(), task.getOutput());
        }
        log.info("Task [" + taskName + "] finished.");
    }
}
