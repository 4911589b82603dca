package com.jalvilia.rapiddeploy.domain.task.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base of the runners of tasks: runs one task with the job parameters and variables it shares with
 * the other tasks of the job.
 */
public abstract class AbstractJobRunner {

    private static final Log log = LogFactory.getLog(AbstractJobRunner.class);

    /**
     * Runs the task. Its output is kept in {@code jobVariables} under its output parameter. A failure
     * is rethrown, unless the task skips on failure: then it is logged and added to {@code failures}.
     */
    public static void runTask(AbstractJalviLiaTask task, Map<String, Object> jobParameters,
            HashMap<Object, Object> jobVariables, ArrayList<Object> failures) throws Exception {
        String taskName = task.getClass().getName();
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
            return;
        }
        if (StringUtils.isNotBlank(task.getOutputParameter())) {
            jobVariables.put(task.getOutputParameter(), task.getOutput());
        }
        log.info("Task [" + taskName + "] finished.");
    }
}
