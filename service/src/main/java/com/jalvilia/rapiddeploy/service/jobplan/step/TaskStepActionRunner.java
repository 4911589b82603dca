/*
 * Runs one task for a pipeline step. The task class is created by reflection from the step's task
 * definition and given the step's non-hidden parameters. It then runs through AbstractJobRunner
 * with a fresh batch definition in its job parameters. During the run, events from this thread
 * under the com.jalvilia and org.apache.tools.ant loggers are copied into the job log file. The
 * finally block restores each logger's previous level and additivity. Any failure is reported as a
 * CommandExecutionException.
 */
package com.jalvilia.rapiddeploy.service.jobplan.step;

import com.jalvilia.rapiddeploy.domain.job.PipelineJobRequest;
import com.jalvilia.rapiddeploy.domain.jobplan.TaskStepAction;
import com.jalvilia.rapiddeploy.domain.task.core.AbstractJobRunner;
import com.jalvilia.rapiddeploy.domain.task.core.AbstractJalviLiaTask;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvParam;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvBatchDefinition;
import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.service.job.JobLogWriter;
import com.jalvilia.rapiddeploy.utilities.reflect.ReflectionUtils;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

public class TaskStepActionRunner extends AbstractStepActionRunner {

	private static final long serialVersionUID = -2141615274794183386L;
	/**
	 * The step definition whose task class and parameters execute() reads.
	 */
	private final TaskStepAction taskStepAction;

	public TaskStepActionRunner(TaskStepAction taskStepAction,
			PipelineJobRequest jobRequest, JobLogWriter jobLogWriter) {
		super(jobRequest, jobLogWriter);
		this.taskStepAction = taskStepAction;
	}

	@Override
	public void execute() throws CommandExecutionException {
		String threadName = Thread.currentThread().getName();
		Logger jalviliaLogger = null;
		Logger antLogger = null;
		Level jalviliaLevel = null;
		boolean jalviliaAdditivity = true;
		Level antLevel = null;
		boolean antAdditivity = true;
		Appender appender = null;
		FileOutputStream fos = null;
		try {
			// Opened in append mode, so task output follows what the job log already holds.
			fos = new FileOutputStream(getJobLogWriter().logFile(), true);
			// Appender writing this thread's log events to the job log file
			appender = createAppender(threadName, fos);
			// Each logger's level and additivity are saved before createLogger changes them, so
			// the finally block can restore both loggers separately.
			jalviliaLevel = Logger.getLogger("com.jalvilia").getLevel();
			jalviliaAdditivity = Logger.getLogger("com.jalvilia").getAdditivity();
			jalviliaLogger = createLogger(appender, "com.jalvilia");
			antLevel = Logger.getLogger("org.apache.tools.ant").getLevel();
			antAdditivity = Logger.getLogger("org.apache.tools.ant").getAdditivity();
			antLogger = createLogger(appender, "org.apache.tools.ant");
			
			Map<String, Object> jobParameters = new HashMap<String, Object>();
			// The job parameters hold only a new, empty batch definition under its ID key. The
			// other two arguments to runTask are also new empty collections.
			jobParameters.put(MvBatchDefinition.ID, new MvBatchDefinition());
			// The task object is created from the class named in the step's task definition and
			// must be an AbstractJalviLiaTask, or the cast fails.
			AbstractJalviLiaTask task = (AbstractJalviLiaTask) ReflectionUtils.createInstanceOfType(taskStepAction.getTask().getClazz(), false);
			task.setTaskParams(getTaskParameters());
			AbstractJobRunner.runTask(task, jobParameters, new HashMap<>(), new ArrayList<>());
		} catch (Throwable e) {
			// Catches Throwable, so errors as well as exceptions from creating or running the task
			// become a single execution failure.
			throw new CommandExecutionException(e.getMessage(), e);
		} finally {
			// The one appender is detached from both loggers, and each logger gets back its own
			// saved level and additivity.
			IOUtils.closeQuietly(fos);
			removeAppender(jalviliaLogger, appender);
			restoreLogger(jalviliaLogger, jalviliaLevel, jalviliaAdditivity);
			removeAppender(antLogger, appender);
			restoreLogger(antLogger, antLevel, antAdditivity);
		}
	}

	private void restoreLogger(Logger logger, Level level, boolean additivity) {
		if (logger != null) {
			logger.setLevel(level);
			logger.setAdditivity(additivity);
		}
	}
	
	private void removeAppender(Logger logger, Appender appender) {
		if (logger != null && appender != null) {
			logger.removeAppender(appender);
		}
	}

	/**
	 * Sends the named logger to the job appender at DEBUG level. With additivity off, its events
	 * stop reaching parent appenders until it is restored.
	 */
	private Logger createLogger(Appender appender, String name) {
		Logger logger = Logger.getLogger(name);
		if (logger != null) {
			logger.addAppender(appender);
			logger.setLevel(Level.DEBUG);
			logger.setAdditivity(false);
		}
		return logger;
	}

	private Appender createAppender(final String threadName,
			FileOutputStream fos) {
		// Each line is written as date, [thread], level, logger name, then message.
		Appender appender = new WriterAppender(new PatternLayout(
				"%d [%t] %-5p %c - %m%n"), fos);
		// The filter passes only events from the thread that ran execute(), keeping other jobs'
		// output out of this file.
		appender.addFilter(new Filter() {

			@Override
			public int decide(LoggingEvent event) {
				if (event.getThreadName().equals(threadName)) {
					return Filter.ACCEPT;
				}
				return Filter.DENY;
			}
		});
		return appender;
	}
	
	/**
	 * Maps parameter names to values, leaving out hidden parameters. A null task or an empty
	 * parameter list gives an empty map. If names repeat, the later value wins.
	 */
	private Map<String, Object> getTaskParameters() {
		Map<String, Object> parametersMap = new HashMap<String, Object>();
		
		if (taskStepAction.getTask() != null && CollectionUtils.isNotEmpty(taskStepAction.getTask().getParameter())){
			for (MvParam param : taskStepAction.getTask().getParameter()) {
				// A null hidden flag converts to false, so such a parameter is included.
				if (!BooleanUtils.toBoolean(param.getHidden())) {					
					parametersMap.put(param.getName(), param.getValue());
				}
			}
		}
		return parametersMap;
	}

}
