/*
 * Reboots every hostname of a named server through its plugin transport, then waits for each to
 * come back. A host counts as up once its configured port accepts connections. During the step,
 * log events from this thread under the com.jalvilia logger are copied into the job log file. The
 * logger's level and additivity are restored in the finally block. The wait loop keeps re-checking
 * all hosts. It ends with EXECUTING once every host is up, with a termination error on
 * cancellation, or with TIMED_OUT after the optional timeout.
 */
package com.jalvilia.rapiddeploy.service.jobplan.step;

import com.jalvilia.rapiddeploy.domain.deploy.OsType;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.domain.job.PipelineJobRequest;
import com.jalvilia.rapiddeploy.domain.jobplan.ServerRestartStepAction;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginTransport;
import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.exceptions.CommandTerminationException;
import com.jalvilia.rapiddeploy.exceptions.CommandTimeoutException;
import com.jalvilia.rapiddeploy.service.admin.ServerService;
import com.jalvilia.rapiddeploy.service.job.JobLogWriter;
import com.jalvilia.rapiddeploy.service.plugin.hostname.ServerHostnameHelper;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;
import com.jalvilia.rapiddeploy.utilities.spring.AppContext;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

public class ServerRestartStepActionRunner extends AbstractStepActionRunner {

	private static final long serialVersionUID = -4077706801433853018L;
	private final ServerRestartStepAction serverRestartStepAction;

	public ServerRestartStepActionRunner(ServerRestartStepAction serverRestartStepAction,
			PipelineJobRequest jobRequest, JobLogWriter jobLogWriter) {
		super(jobRequest, jobLogWriter);
		this.serverRestartStepAction = serverRestartStepAction;
	}

	@Override
	public void execute() throws CommandExecutionException, CommandTimeoutException,
			CommandTerminationException {
		String threadName = Thread.currentThread().getName();
		Logger jalviliaLogger = null;
		Appender appender = null;
		FileOutputStream fos = null;
		String restartCommand = null;
		Level previousLevel = null;
		boolean previousAdditivity = true;
		try {
			// Opened in append mode, so step output is added after what the job log already holds.
			fos = new FileOutputStream(getJobLogWriter().logFile(), true);
			// Appender writing this thread's log events to the job log file
			appender = createAppender(threadName, fos);
			// The previous level and additivity are captured before createLogger changes them, so
			// the finally block can put them back.
			previousLevel = Logger.getLogger("com.jalvilia").getLevel();
			previousAdditivity = Logger.getLogger("com.jalvilia").getAdditivity();
			jalviliaLogger = createLogger(appender, "com.jalvilia");

			Server server = getServerService().loadServerByDisplayname(
					serverRestartStepAction.getServerName(), true, false);
			if (server != null) {
				// A missing port is written back to the action as 0 before isPortInUse is called
				// with it.
				if (serverRestartStepAction.getPortNumber() == null) {
					serverRestartStepAction.setPortNumber(0);
				}
				// A timeout of 0 means no limit. The loop below then waits until every host is up
				// or the job is cancelled.
				if (serverRestartStepAction.getCheckServerUpTimeout() == null) {
					serverRestartStepAction.setCheckServerUpTimeout(0);
				}
				
				long initial = System.currentTimeMillis();
				Set<String> restartingHostnames = new HashSet<>();
				for (String hostname : ServerHostnameHelper.getHostnames(server, true)) {
					getJobLogWriter().logMessage("Restarting server [" + hostname + "]...");
					// Hosts whose server has no IPluginTransport handler get no reboot command and
					// never enter restartingHostnames.
					if (server.getTransportHandler() != null && server.getTransportHandler() instanceof IPluginTransport) {
						IPluginTransport transportHandler = (IPluginTransport) server.getTransportHandler();
						// The Windows command is chosen only when the server's product string
						// equals the WINDOWS constant's text. Every other product gets the Unix
						// reboot.
						if (OsType.WINDOWS.toString().equals(server.getProduct())) {
							restartCommand = "shutdown /r /t 5";
						} else {
							restartCommand = "sudo reboot";
						}
						transportHandler.executeCommandOnTarget(hostname, new ArrayList<>(), restartCommand);
						restartingHostnames.add(hostname);
					}
				}
				// Checking restarted server
				boolean allHostnamesUp = true;
				boolean timeout = false;
				do {
					allHostnamesUp = true;
					for (String hostname : ServerHostnameHelper.getHostnames(server, true)) {
						// A host still in restartingHostnames counts as down even while its port
						// is open. Once its port is seen closed, it leaves the set and counts as
						// up when the port reopens. So a restarted host must go down and come back
						// up.
						if (!OsUtils.isPortInUse(hostname, serverRestartStepAction.getPortNumber())) {
							restartingHostnames.remove(hostname);
							allHostnamesUp = false;
						} else if (restartingHostnames.contains(hostname)) {
							allHostnamesUp = false;
						}
					}

					// if db clustered, at least sync statuses from db
					if (getGlobalConfig().isRapidDeployClustered()) {
						getJobRequest().changeStatus(getJobService().loadJobStatus(getJobRequest().getId()));
					}
					// Check if we have been CANCELLED
					if (getJobRequest().getStatus().isCancelled()) {
						throw new CommandTerminationException(
								"Current Job has been CANCELLED.");
					}
					// Cancellation is checked before this, so a cancel wins even on a pass where
					// every host is up.
					if (allHostnamesUp) {
						//Resuming Job execution
						saveJob(getJobRequest().changeStatus(JobStatus.EXECUTING));
						getJobLogWriter().logMessage("Resuming pipeline execution as all servers are up.");
						return;
					} else {
						// With a timeout of 300, the loop ends once the current time passes the
						// start time plus 300000 ms.
						timeout = (serverRestartStepAction.getCheckServerUpTimeout() != null && serverRestartStepAction.getCheckServerUpTimeout() != 0
								&& (System.currentTimeMillis() > initial + (serverRestartStepAction.getCheckServerUpTimeout() * 1000)));
					}
				} while (!timeout);
				saveJob(getJobRequest().changeStatus(JobStatus.TIMED_OUT));
				throw new CommandTimeoutException("Server restart step was TIMED OUT.");
			} else {
				throw new CommandExecutionException("Unable to find server [" + serverRestartStepAction.getServerName() + "] in the system.");
			}
		} catch (CommandExecutionException | CommandTimeoutException
				| CommandTerminationException e) {
			throw e;
		} catch (Throwable e) {
			throw new CommandExecutionException(e.getMessage(), e);
		} finally {
			// Runs on every exit path. The stream is closed and the appender detached before the
			// logger's previous level and additivity are restored.
			IOUtils.closeQuietly(fos);
			removeAppender(jalviliaLogger, appender);
			if (jalviliaLogger != null) {
				jalviliaLogger.setLevel(previousLevel);
				jalviliaLogger.setAdditivity(previousAdditivity);
			}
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

	/**
	 * The filter accepts only events logged by the thread that ran execute(), so other threads'
	 * messages stay out of this job's file.
	 */
	private Appender createAppender(final String threadName,
			FileOutputStream fos) {
		Appender appender = new WriterAppender(new PatternLayout(
				"%d [%t] %-5p %c - %m%n"), fos);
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
	 * Looked up from the application context on each call rather than held in a field.
	 */
	private ServerService getServerService() {
		return AppContext.get().getBean("serverService", ServerService.class);
	}
}
