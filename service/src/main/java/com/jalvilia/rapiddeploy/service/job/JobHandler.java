/*
 * Drives a job request through its life: request, optional approval, scheduling or immediate
 * start, execution through a subclass-built JobCommand, manual halt with resume or skip, and a
 * final status. Public entry points such as requestOrScheduleOrStart, approve, reject, cancel,
 * resume and skip change the request's status and persist it through saveJob. startCommand builds
 * the command and offers the handler to the job manager, and execute either halts for manual
 * execution, polling status on a daemon thread until resumed, or invokes the command directly.
 * Command lifecycle events and progress flow back through listeners into finishJob and saveJob,
 * and services are looked up from the application context on every call.
 */
package com.jalvilia.rapiddeploy.service.job;

import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.exceptions.InvalidJobStatusException;
import com.jalvilia.rapiddeploy.exceptions.JobHandlerException;
import com.jalvilia.rapiddeploy.service.admin.EnvironmentService;
import com.jalvilia.rapiddeploy.service.admin.ProjectService;
import com.jalvilia.rapiddeploy.service.admin.ServerService;
import com.jalvilia.rapiddeploy.service.admin.UserService;
import com.jalvilia.rapiddeploy.service.approval.ApprovalService;
import com.jalvilia.rapiddeploy.service.deploy.DeploymentPackageService;
import com.jalvilia.rapiddeploy.service.deploy.subjects.SubjectDeploymentLifeCycle;
import com.jalvilia.rapiddeploy.service.email.EmailService;
import com.jalvilia.rapiddeploy.service.schedule.SchedulerService;
import com.jalvilia.rapiddeploy.utilities.bean.ExceptionHelper;
import com.jalvilia.rapiddeploy.utilities.config.GlobalConfig;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.progress.ProgressMonitor;
import com.jalvilia.rapiddeploy.utilities.progress.ProgressMonitorListener;
import com.jalvilia.rapiddeploy.utilities.spring.AppContext;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.SchedulerException;

public abstract class JobHandler<T extends JobRequest> implements Serializable {
	private static final long serialVersionUID = -9102684526463537760L;
	private final static Log log = LogFactory.getLog(JobHandler.class);
	/**
	 * Built lazily by createAndPrepareCommand and never cleared here, so later calls reuse the
	 * same instance.
	 */
	private JobCommand command = null;
	/**
	 * Polling thread started by manualExecution; cancelExecution waits for it to end before
	 * finishing the job.
	 */
	protected Thread manualExecutionThread = null;
	private T jobRequest;

	public JobHandler(T jobRequest) {
		this.jobRequest = jobRequest;
	}

	public void setJobRequest(T jobRequest) {
		this.jobRequest = jobRequest;
	}

	public T getJobRequest() {
		return jobRequest;
	}

	/**
	 * schedule treats a null id as a request not yet persisted and saves it first.
	 */
	public Integer getJobRequestId() {
		if (getJobRequest() != null)
			return getJobRequest().getId();
		else
			return null;
	}

	/**
	 * With create false this returns null when no command has been built, so callers can inspect
	 * it without side effects.
	 */
	protected JobCommand getCommand(boolean create) throws JobHandlerException {
		if (command == null && create) {
			createAndPrepareCommand();
		}
		return command;
	}

	protected JobCommand getCommand() throws JobHandlerException {
		return getCommand(true);
	}

	protected void createAndPrepareCommand() throws JobHandlerException {
		command = createCommand();
		// prepareCommand runs after the field is set, so overriding hooks can use the new command.
		prepareCommand();
	}

	/**
	 * Subclasses override this to route new requests through requestApproval instead of scheduling
	 * or starting at once.
	 */
	protected boolean isRequiresApproval() {
		return false;
	}

	/**
	 * Records who authorized, then follows the same path as a request that needs no approval; the
	 * reason is not stored here and the result is always true.
	 */
	public boolean approve(String userName, String reason) throws JobHandlerException {
		getJobRequest().setAuthDate(new Date());
		getJobRequest().setAuthUserName(userName);
		scheduleOrStart();
		return true;
	}

	public void reject(String userName, String reason) throws JobHandlerException {
		getJobRequest().setAuthDate(new Date());
		getJobRequest().setAuthUserName(userName);
		// A rejected request is finished directly, so it is never scheduled or started.
		finishJob(JobStatus.REJECTED, userName);
	}

	public void request() throws JobHandlerException {
		requestOrScheduleOrStart();
	}

	public final void requestOrScheduleOrStart() throws JobHandlerException, InvalidJobStatusException {
		// An existing request date is kept, so a repeated request does not overwrite it.
		if (getJobRequest().getRequestDate() == null) {
			getJobRequest().setRequestDate(new Date());
		}
		// send and save request job
		if (isRequiresApproval()) {
			requestApproval();
		} else {
			scheduleOrStart();
		}
		return;
	}

	private void scheduleOrStart() throws JobHandlerException, InvalidJobStatusException {
		// A scheduled date defers the job to the scheduler; without one the command starts now.
		if (getJobRequest().getScheduledDate() != null) {
			schedule();
		} else {
			startCommand();
		}
		return;
	}

	protected void requestApproval() throws JobHandlerException {
		// changeStatus's boolean result becomes saveJob's audit flag, so the save is audited only
		// when the status actually changed.
		saveJob(getJobRequest().getScheduledDate() != null ? getJobRequest().changeStatus(JobStatus.REQUESTED_SCHEDULED) : getJobRequest().changeStatus(JobStatus.REQUESTED));
	}

	public void reschedule() throws JobHandlerException {
		// A requested-and-scheduled job is still awaiting approval, so only the new date is
		// persisted; otherwise the job is registered with the scheduler again.
		if (getJobRequest().getStatus().isRequestedAndScheduled()) {
			saveJob(true);
		} else {
			schedule();
		}
		return;
	}

	protected void schedule() throws JobHandlerException {
		if (getJobRequestId() == null) {
			saveJob(true);
		}
		try {
			// Only moves to SCHEDULED when not already in a scheduled state, as happens on
			// reschedule.
			if (!getJobRequest().getStatus().isScheduled())
				getJobRequest().changeStatus(JobStatus.SCHEDULED);
			getSchedulerService().schedule(getJobRequest());
			saveJob(true);
		} catch (SchedulerException e) {
			handleUnexpectedError(e);
			throw new JobHandlerException(e.getMessage(), e);
		}
		return;
	}

	protected void startCommand() throws JobHandlerException, InvalidJobStatusException {
		// STARTING is saved first; execute later checks this status to decide whether a manual job
		// should halt.
		saveJob(getJobRequest().changeStatus(JobStatus.STARTING));
		try {
			createAndPrepareCommand();
			getJobManager().offerJob(this);
		} catch (JobHandlerException e) {
			handleUnexpectedError(e);
		}
		return;
	}

	protected void prepareCommand() throws JobHandlerException {
	}

	public final void execute() {
		// this would be handled on another thread using the JobCommand
		try {
			// Manual jobs halt only while still STARTING; once resumed, the polling thread calls
			// invokeCommand itself rather than coming back here.
			if (getJobRequest().isManualExecution() && getJobRequest().getStatus().isStarting()) {
				manualExecution();
			} else {
				invokeCommand();
			}
		} catch (JobHandlerException e) {
			handleJobError(e);
		} catch (Throwable e) {
			handleUnexpectedError(e);
		}
	}

	protected void manualExecution() throws InvalidJobStatusException {
		// The halted status is saved before notification and before the polling thread starts, so
		// it is already persisted when the thread begins checking.
		saveJob(getJobRequest().changeStatus(JobStatus.JOB_HALTED));
		getEmailService().notifyHaltedJobRequest(getJobRequest());
		manualExecutionThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					long initial = System.currentTimeMillis();
					boolean timeout = false;
					do {
						// Polls every four seconds; in clustered mode the status is reloaded from
						// the job service, where resume or cancel may have been recorded.
						Thread.sleep(4000);
						if (getGlobalConfig().isRapidDeployClustered())
							getJobRequest().changeStatus(getJobService().loadJobStatus(getJobRequestId()));

						// The manual timeout is in minutes from thread start: for example, 30
						// gives 30 * 60 * 1000 = 1,800,000 ms. A null timeout never expires.
						timeout = getJobRequest().getManualTimeout() != null && System.currentTimeMillis() > initial + getJobRequest().getManualTimeout() * 60 * 1000;
						if (getJobRequest().getStatus().isFinished()) {
							return; // finished
						} else if (timeout) {
							// With continue-on-timeout set, the status becomes RESUMING, which
							// ends the loop and runs the command as if resumed by hand.
							if (!getJobRequest().isContinueOnTimeout()) {
								finishJob(JobStatus.TIMED_OUT, getClass().getSimpleName());
								return; // timed out
							} else {
								getEmailService().notifyContinueAfterTimedoutJobRequest(getJobRequest());
								getJobRequest().changeStatus(JobStatus.RESUMING);
							}
						}
					} while (!getJobRequest().getStatus().isResumming());
					// resume was called in manual mode
					invokeCommand();
				} catch (Throwable e) {
					handleUnexpectedError(e);
				}
			}
		}, "ManualExecution-JOBID_" + getJobRequestId());

		// A daemon thread does not keep the JVM alive while waiting for a resume.
		manualExecutionThread.setDaemon(true);
		// Start the newly created thread
		manualExecutionThread.start();
	}

	protected void invokeCommand() throws JobHandlerException {
		// Builds the command if this handler does not have one yet.
		if (command == null) {
			createAndPrepareCommand();
		}
		// The first start date is kept across resumes, while the end date is cleared for this run.
		if (getJobRequest().getStartDate() == null)
			getJobRequest().setStartDate(new Date());

		getJobRequest().setEndDate(null);
		getJobRequest().changeStatus(JobStatus.EXECUTING);
		prepareExecution();
		// The command's log file is used only when the request has none set.
		if (StringUtils.isBlank(getJobRequest().getLogfile())) {
			getJobRequest().setLogfile(command.logFile().getAbsolutePath());
		}
		// add job handler as listeners
		addListeners();
		// Saved with audit before begin, so the EXECUTING status and log file are persisted before
		// the command runs.
		saveJob(true);
		command.begin();

	}

	protected void addListeners() {
		if (command != null) {
			// Only executionFinished acts; it passes the command's final status into finishJob.
			command.addSubscriber(new SubjectDeploymentLifeCycle() {
				@Override
				public void readerClosed() {
				}

				@Override
				public void fileOpened() {
				}

				@Override
				public void fileDeleted() {
				}

				@Override
				public void fileChanged(final String changes) {
				}

				@Override
				public void executionFinished(JobStatus finishStatus) {
					finishJob(finishStatus, getClass().getSimpleName());
				}
			});

			command.progressMonitor().addListener(new ProgressMonitorListener() {
				public void valueChanged(float progressValue) {
					getJobRequest().setProgressValue(progressValue);
					// Progress saves are non-audit, so saveJob persists them only in clustered
					// mode.
					saveJob(false);
				}
			});
		}
	}

	/**
	 * Gives a chance to handlers to perform some initialization just before
	 * running their command.
	 * 
	 * @throws JobHandlerException
	 */
	protected void prepareExecution() throws JobHandlerException {
	}

	protected void finishJob(JobStatus status, final String userName) {
		try {
			JobRequest jobRequest = getJobRequest();
			jobRequest.setEndDate(new Date());
			// A job already cancelled stays CANCELLED, whatever final status the command reports.
			if (jobRequest.getStatus().isCancelled()) {
				status = JobStatus.CANCELLED;
			}
			try {
				// Email goes out only when the status changed; an invalid transition instead
				// forces UNEXECUTABLE directly through setStatus.
				if (jobRequest.changeStatus(status)) {
					getEmailService().notifyFinshedJobRequest(getJobRequest());
				}
			} catch (InvalidJobStatusException e) {
				log.error(e.getMessage(), e);
				jobRequest.setStatus(JobStatus.UNEXECUTABLE);
			}
			// Tests the requested status rather than the stored one, so progress is set to 100
			// even if the transition failed.
			if (status.isCompleted()) {
				jobRequest.setProgressValue(100f);
			}
			// The outer catch keeps finishJob from throwing, since error handlers and listeners
			// call it.
			saveJob(true);
		} catch (Throwable e) {
			log.error(e.getMessage(), e);
		}
	}

	protected void logFileChanged(final String changes) {
	}

	/**
	 * Cancels the job depending on its current status: a pending approval, a
	 * scheduled job, or otherwise finishes it as cancelled.
	 * 
	 * @throws JobHandlerException
	 */
	public void cancel(String userName) throws JobHandlerException {
		if (getJobRequest() != null)
			try {
				JobStatus status = getJobRequest().getStatus();
				// A pending approval records who cancelled it, a scheduled job is removed from the
				// scheduler, and anything else is finished as cancelled.
				if (status.isApprovalRequested()) {
					cancelRequestedApproval(userName);
				} else if (status.isScheduled()) {
					cancelScheduled(userName);
				} else {
					finishJob(JobStatus.CANCELLED, userName);
				}
			} catch (Throwable e) {
				handleUnexpectedError(e);
			}
	}

	protected void cancelRequestedApproval(String userName) throws JobHandlerException {
		getJobRequest().setAuthDate(new Date());
		getJobRequest().setAuthUserName(userName);
		finishJob(JobStatus.CANCELLED, userName);
	}

	protected void cancelScheduled(String userName) throws SchedulerException {
		getSchedulerService().cancel(getJobRequest());
		finishJob(JobStatus.CANCELLED, userName);
	}

	protected void cancelExecution(String userName) {
		if (command != null) {
			// Stops the command first, then waits for the manual polling thread to end before
			// recording CANCELLED.
			command.cancel();
		}

		if (manualExecutionThread != null && manualExecutionThread.isAlive()) {
			try {
				manualExecutionThread.join();
			} catch (InterruptedException e) {
				log.warn(e.getMessage());
			}
		}
		finishJob(JobStatus.CANCELLED, userName);
	}

	public void resume() throws JobHandlerException {
		// An already RESUMING job is passed to its command; a halted one is only marked RESUMING,
		// which the polling thread picks up on its next check and then runs the command.
		if (getJobRequest().getStatus().isResumming()) {
			try {
				getCommand().resume();
			} catch (JobHandlerException e) {
				throw e;
			} catch (Exception e) {
				// Other exceptions are wrapped, so callers only see JobHandlerException.
				throw new JobHandlerException(e.getMessage(), e);
			}
		} else {
			if (!getJobRequest().getStatus().isHalted()) {
				throw new JobHandlerException("Resume operation is not allowed. Job is NOT halted.");
			}
			saveJob(getJobRequest().changeStatus(JobStatus.RESUMING));
		}
	}

	public void skip() throws JobHandlerException {
		// Skip is only accepted while halted; the job is marked SKIPPING and saved with audit when
		// the status changed.
		if (!getJobRequest().getStatus().isHalted()) {
			throw new JobHandlerException("Skip operation is not allowed. Job is NOT halted.");
		}
		saveJob(getJobRequest().changeStatus(JobStatus.SKIPPING));
	}

	protected abstract JobCommand createCommand() throws JobHandlerException;

	/**
	 * Called when the job being executed failed on a controlled way.
	 */
	public void handleJobError(JobHandlerException error) {
		log.error(getClass().getSimpleName() + " ERROR: " + error.getMessage(), error);
		// log message to job's file
		try {
			// Writing the stack trace to the job's file is best effort; a failure there is only
			// logged, and the job still finishes as FAILED.
			logMsg(ExceptionHelper.stack2string(error));
		} catch (Throwable e) {
			log.error(e.getMessage(), e);
		}
		finishJob(JobStatus.FAILED, getClass().getSimpleName());
	}

	/**
	 * Called when the job being executed failed on an unexpected way.
	 * 
	 */
	public void handleUnexpectedError(Throwable error) {
		log.error(getClass().getSimpleName() + " FATAL ERROR: " + error.getMessage(), error);
		// log message to job's file
		try {
			// A failure to write the trace is logged as fatal, but the job is still marked
			// UNEXECUTABLE.
			logMsg(ExceptionHelper.stack2string(error));
		} catch (Throwable e) {
			log.fatal(e.getMessage(), e);
			// try to continue
		}
		finishJob(JobStatus.UNEXECUTABLE, getClass().getSimpleName());
	}

	/**
	 * Logs the specified message to the job's log file
	 * 
	 * @param message
	 *            The message to log
	 * @throws JobHandlerException
	 */
	protected void logMsg(final String message) throws JobHandlerException {
		String logfile = getLogFileName();
		// Without a log file name nothing is written and no error is raised.
		if (logfile != null) {
			final File fileToWriteTo = new File(logfile);
			try {
				FileServices.addContents(fileToWriteTo, message);
			} catch (IOException e) {
				throw new JobHandlerException(e.getMessage(), e);
			}
		}
	}

	/**
	 * Get the name of the job log file
	 * 
	 * @return The log file name
	 * @throws JobHandlerException
	 */
	protected abstract String getLogFileName() throws JobHandlerException;

	public void saveJob(boolean audit) {
		// Non-audit saves persist only in clustered mode, where other nodes read status from the
		// store; on a single node they stay in memory.
		if (getGlobalConfig().isRapidDeployClustered() || audit) {
			getJobService().saveJobRequest(getJobRequest(), audit);
		}
	}

	public List<ProgressMonitor> getProgressMonitors() {
		// Returns a new empty list on every call; subclasses override it to expose their monitors.
		return new ArrayList<ProgressMonitor>();
	}

	protected JobService getJobService() {
		return AppContext.get().getBean("jobService", JobService.class);
	}

	protected JobHandlerFactory getJobHandlerFactory() {
		return AppContext.get().getBean("jobHandlerFactory", JobHandlerFactory.class);
	}

	protected JobManager getJobManager() {
		return AppContext.get().getBean("jobManager", JobManager.class);
	}

	protected EmailService getEmailService() {
		return AppContext.get().getBean("emailService", EmailService.class);
	}

	protected ProjectService getProjectService() {
		return AppContext.get().getBean("projectService", ProjectService.class);
	}

	protected UserService getUserService() {
		return AppContext.get().getBean("userService", UserService.class);
	}

	protected EnvironmentService getEnvironmentService() {
		return AppContext.get().getBean("environmentService", EnvironmentService.class);
	}

	protected ApprovalService getApprovalService() {
		return AppContext.get().getBean("approvalService", ApprovalService.class);
	}

	protected ServerService getServerService() {
		return AppContext.get().getBean("serverService", ServerService.class);
	}

	protected DeploymentPackageService getDeploymentPackageService() {
		return AppContext.get().getBean("deploymentPackageService", DeploymentPackageService.class);
	}

	protected SchedulerService getSchedulerService() {
		return AppContext.get().getBean("schedulerService", SchedulerService.class);
	}

	public GlobalConfig getGlobalConfig() {
		return AppContext.get().getBean("globalConfig", GlobalConfig.class);
	}
}
