/*
 * Runs one deployment of a project's package to a server and environment, taking it through
 * approval, command creation, execution, log watching and completion. Project, environment,
 * server, package and progress monitors are loaded lazily once and cached in fields, so later
 * calls see the same objects. A JobLogReader is created in prepareExecution, subscribed in
 * addListeners and started after invokeCommand; marker strings in the log text it reports drive
 * halted, resumed and executing status changes. When the job finishes, the package's last-job info
 * is written back, the reader is closed, and batched child deployment or promote jobs are started
 * or cancelled depending on how this job ended.
 */
package com.jalvilia.rapiddeploy.service.job.impl;

import com.jalvilia.rapiddeploy.domain.approval.Approval;
import com.jalvilia.rapiddeploy.domain.deploy.ClasspathEntry;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.DeploymentPackage;
import com.jalvilia.rapiddeploy.domain.job.DeploymentJobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.domain.job.PromoteJobRequest;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvFailureBranch;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTarget;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTask;
import com.jalvilia.rapiddeploy.domain.xml.deploy.PackageInfo;
import com.jalvilia.rapiddeploy.domain.xml.deploy.PackageInfoList;
import com.jalvilia.rapiddeploy.exceptions.ApprovalException;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.exceptions.JobHandlerException;
import com.jalvilia.rapiddeploy.exceptions.PackageNoFoundException;
import com.jalvilia.rapiddeploy.service.deploy.subjects.SubjectDeploymentLifeCycle;
import com.jalvilia.rapiddeploy.service.job.JobCommand;
import com.jalvilia.rapiddeploy.service.job.JobHandler;
import com.jalvilia.rapiddeploy.service.job.JobLogReader;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.service.plugin.transport.AbstractTransportHandler;
import com.jalvilia.rapiddeploy.service.plugin.transport.TransportHandlerFactory;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.jalvilia.rapiddeploy.utilities.progress.FailureTaskProgressMonitor;
import com.jalvilia.rapiddeploy.utilities.progress.FileTransferProgressMonitor;
import com.jalvilia.rapiddeploy.utilities.progress.ProgressMonitor;
import com.jalvilia.rapiddeploy.utilities.progress.TaskProgressMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Job handler for DeploymentJobRequest that overrides the base lifecycle hooks to add approval
 * logging, log-file monitoring and chaining of child jobs.
 */
public class DeploymentJobHandler extends JobHandler<DeploymentJobRequest> {

	private static final Log log = LogFactory.getLog (DeploymentJobHandler.class);
	private static final long serialVersionUID = 3397451968955867024L;

	/**
	 * Platform line separator, used to lay out the banner text written to the job log for approval
	 * actions.
	 */
	private static final String LINE_SEPARATOR = System.lineSeparator();
	
	public static final String FILE_TRANSFERRED_STRING = "File Transfer, Starting file copy: ";
	/**
	 * Log markers read from configuration when the class loads; logFileChanged matches the halted,
	 * resumed and timeout markers against new log text.
	 */
	public static final String EXECUTED_TASK_STRING = PropertyCache.getProperty("deployment.log.executed_task.string");
	public static final String CONTINUING_ON_ERROR_SRING = PropertyCache.getProperty("deployment.log.continuing_on_error.string");
	public static final String SKIPPED_TASK_SRING = PropertyCache.getProperty("deployment.log.skipped_task.string");
	public static final String HALTED_TASK_STRING = PropertyCache.getProperty("deployment.log.halted.task.string");
	public static final String RESUMED_TASK_STRING = PropertyCache.getProperty("deployment.log.resumed.task.string");
	public static final String TIMEDOUT_TASK_STRING = PropertyCache.getProperty("deployment.log.timeout.task.string");
	public static final String FAILURE_BRANCH_STRING = PropertyCache.getProperty("deployment.log.failure.branch.string");
	
	/**
	 * Created once in prepareExecution and closed in finishJob; stays null if execution was never
	 * prepared, so every use is guarded.
	 */
	private JobLogReader logReader = null;
	private Project project;
	private DeploymentPackage jobPackage;
	/**
	 * Built lazily on the first call to getProgressMonitors and reused afterwards.
	 */
	private List<ProgressMonitor> progressMonitors = null;
	private Environment environment;
	private Server server;
	
	public DeploymentJobHandler(DeploymentJobRequest jobRequest) {
		super (jobRequest);
	}

	
	@Override
	@SuppressWarnings("rawtypes")
	protected JobCommand createCommand()throws JobHandlerException {
		try {
			getJobRequest().setJobPackageName(getJobPackage().toStringSerialised());			
			AbstractTransportHandler transport = TransportHandlerFactory.getTransportImpl(getEnvironment().getServer());
			return transport.init(this);
		} catch (CommandInvocationException e) {
			if(e.getMessage()!=null && StringUtils.isBlank(getJobRequest().getLogfile())) {
				getJobRequest().setLogfile(e.getMessage());
			}
			if(e.getCause()!=null) {
				throw new JobHandlerException(e.getCause().getMessage(), e.getCause());
			}
			throw new JobHandlerException(e.getMessage(), e);
		} catch (Exception e) {
			throw new JobHandlerException(e.getMessage(), e);
		}
	}
	
	@Override
	protected boolean isRequiresApproval() {
		return getEnvironment().getEnvType().isRequiresDeploymentApproval();
	}
	
	@Override
	protected void requestApproval() throws JobHandlerException{
		// Save the job first if it has not been persisted yet
		if(getJobRequestId() == null) {
			saveJob (true);
		}
		Approval approval = null;
		try {
			approval = getApprovalService().requestApproval(getJobRequest());
			StringBuilder msg = new StringBuilder();
			msg.append("--------------------------------------------").append(LINE_SEPARATOR);
			msg.append("REQUEST APPROVAL").append(LINE_SEPARATOR);
			msg.append("--------------------------------------------").append(LINE_SEPARATOR);
			msg.append(approval.toDetails());
			msg.append(LINE_SEPARATOR).append(LINE_SEPARATOR);
		    logMsg(msg.toString());
			super.requestApproval();
		} catch (ApprovalException e) {
			getApprovalService().deleteApprovalRequest(approval);
			throw new JobHandlerException (e.getMessage(), e);
		}
	}

	@Override
	public boolean approve(String userName, String reason) throws JobHandlerException {
		try {
			Approval approval = getApprovalService().approve(userName, getJobRequest(), reason);
			StringBuilder msg = new StringBuilder();
			msg.append("--------------------------------------------").append(LINE_SEPARATOR);
			msg.append("APPROVE REQUEST").append(LINE_SEPARATOR);
			msg.append("--------------------------------------------").append(LINE_SEPARATOR);
			msg.append(approval.toDetails());
			msg.append(LINE_SEPARATOR).append(LINE_SEPARATOR);
		    logMsg(msg.toString());
		    if(approval.isWaitingForApproval()) {
		    	return false;
		    }
			return super.approve(userName, reason);
		} catch (ApprovalException e) {
			throw new JobHandlerException (e.getMessage(), e);
		}
	}

	@Override
	public void reject(String userName, String reason) throws JobHandlerException {
		try {
			Approval approval = getApprovalService().reject(userName, getJobRequest(), reason);
			StringBuilder msg = new StringBuilder();
			msg.append("--------------------------------------------").append(LINE_SEPARATOR);
			msg.append("REJECT REQUEST").append(LINE_SEPARATOR);
			msg.append("--------------------------------------------").append(LINE_SEPARATOR);
			msg.append(approval.toDetails());
			msg.append(LINE_SEPARATOR).append(LINE_SEPARATOR);
		    logMsg(msg.toString());
			super.reject(userName, reason);
		} catch (ApprovalException e) {
			throw new JobHandlerException (e.getMessage(), e);
		}
	}

	@Override
	protected void cancelRequestedApproval(String userName) throws JobHandlerException{
		try {
			getApprovalService().deleteApprovalRequest(getJobRequest());
		} catch (ApprovalException e) {
			log.error(e.getMessage(), e);
		}finally {
			super.cancelRequestedApproval(userName);
		}
	}
	
	public Environment getEnvironment() {
		if(environment == null) {
			environment = getEnvironmentService().loadEnvironmentByDisplayNameAndServerName(getJobRequest().getEnvironmentName(), getServerDisplayname(), false);
		}
		return environment;
	}

	public Server getServer() {
		if(server == null) {
			server = getServerService().loadServerByDisplayname(getServerDisplayname(), true, true);
		}
		return server;
	}
	
	protected String getProjectName() {
		return getJobRequest().getProjectName();
	}

	protected String getServerDisplayname() {
		return getJobRequest().getServerDisplayName();
	}

	protected String getServerHostname() {
		return getJobRequest().getServerHostName();
	}

	protected String getEnvironmentName() {
		return getJobRequest().getEnvironmentName();
	}

	protected String getApplicationName() {
		return getJobRequest().getApplicationName();
	}

	protected String getVersion() {
		return getJobRequest().getVersion();
	}

	
	@Override
	protected void finishJob(JobStatus status, String userName)  {
		try {
			PackageInfo packageInfo = getJobPackage().getPackageInfo(getProjectName());
			packageInfo.setLastJobId(String.valueOf(getJobRequestId()));
			packageInfo.setLastJobStatus(status);
			// On an error status the message set earlier by attachErrorMsg is kept; any other
			// status resets it to "-".
			if(!status.isFinishedWithError()) {
				packageInfo.setLastJobErrorMsg("-");
			}
			PackageInfoList packageInfoList = ProjectFilesHelper.getPackagesInfo(getProject());
			// The package list is written back only when setPackageInfo reports that it was
			// applied.
			if(packageInfoList.setPackageInfo(getJobPackage(), getProjectName())) {
				ProjectFilesHelper.updatePackagesInfoList(getProject(), packageInfoList);
			}
		} catch (Throwable e) {
			log.error(e.getMessage(), e);
		}finally {
			try {
				if(logReader!=null)logReader.close();
			} catch (Throwable e) {
				log.error(e.getMessage(), e);
			}finally {
				super.finishJob(status, userName);
				try {
					Collection<JobRequest> nextJobRequests = getJobService().retrieveJobsByParent(getJobRequestId());
					if(CollectionUtils.isNotEmpty(nextJobRequests)) {
						// Only deployment or promote children that are still BATCHED are handled,
						// and each child inherits this job's variables. Children of a cancelled or
						// rejected job, or of a failed job without continue-on-failure, are
						// cancelled. Children of a completed job, or of a failed job with
						// continue-on-failure, are started. For example, a parent that finished
						// with an error and has continueOnFailure true starts its batched
						// children.
						for (JobRequest nextJobRequest : nextJobRequests) {
							if(!(
								nextJobRequest instanceof DeploymentJobRequest || nextJobRequest instanceof PromoteJobRequest
							)) {
								continue;
							}
							if(!nextJobRequest.getStatus().isBatched()) {
								continue;
							}
							
							nextJobRequest.getJobData().setVariables(getJobRequest().getJobData().getVariables());
							JobHandler<?> nextJobHandler = getJobHandlerFactory().create(nextJobRequest);
							if(getJobRequest().getStatus().isCancelled() ||
								getJobRequest().getStatus().isRejected() ||
								(getJobRequest().getStatus().isFinishedWithError() && ! getJobRequest().isContinueOnFailure())
							) {
								nextJobHandler.cancel(userName);
							}
							if(getJobRequest().getStatus().isCompleted() ||
								(getJobRequest().getStatus().isFinishedWithError() && getJobRequest().isContinueOnFailure())
							) {
								try {
									// An error starting one child goes to that child's own error
									// handling, so the loop continues with the remaining children.
									nextJobHandler.requestOrScheduleOrStart();
								} catch (Throwable e) {
									nextJobHandler.handleUnexpectedError(e);
								}
							}												
						}
					}					
				} catch (Throwable e) {
					log.error(e.getMessage(), e);
				}
			}
		}
	}
	
	@Override
	public void request()  throws JobHandlerException {
		try {
			if(getJobRequest().getRequestDate() == null) {
				getJobRequest().setRequestDate(new Date());
			}
			if(getJobRequest().getParentJobId()!=null) {
				JobRequest parentJobRequest = getJobService().loadRequest(getJobRequest().getParentJobId());
				if(
					(parentJobRequest instanceof DeploymentJobRequest ||
					parentJobRequest instanceof PromoteJobRequest) && 
					!parentJobRequest.getStatus().isFinished()
				) {					
					saveJob (getJobRequest().changeStatus(JobStatus.BATCHED));
					return;
				}
			}
			super.request();
		} catch (Throwable e) {
			throw new JobHandlerException("Unexpected ERROR, "+e.getMessage(), e);
		}
	}

	@Override
	protected String getLogFileName() throws JobHandlerException {
		if(StringUtils.isBlank(getJobRequest().getLogfile())) {
			JobCommand command = getCommand(false);
			if(command!=null && command.logFile()!=null) {
				getJobRequest().setLogfile(command.logFile().getAbsolutePath());
			}else {
				getJobRequest().setLogfile(ProjectFilesHelper.constructJobLogFilePath(getProject(), getServer(), getGlobalConfig()));
			}
			saveJob(false);
		}
		return getJobRequest().getLogfile();
	}
	
	@Override
	protected void logFileChanged(String changes) {
		try {
			if(changes!=null) {
				if(changes.contains(HALTED_TASK_STRING) && getJobRequest().getStatus().isExecuting())  {
					saveJob (getJobRequest().changeStatus(JobStatus.TASK_HALTED));
					getEmailService().notifyHaltedJobRequest(getJobRequest());
				}
				if((changes.contains(RESUMED_TASK_STRING) || changes.contains(TIMEDOUT_TASK_STRING)) && !getJobRequest().getStatus().isFinished()) {
					//Change job status to EXECUTING after resuming it or after resuming due to a timeout
					saveJob (getJobRequest().changeStatus(JobStatus.EXECUTING));
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	public Project getProject() {
		if(project==null) {
			project = getProjectService().loadProjectByName(getProjectName(), true, false, false);
		}
		return project;
	}

	/**
	 * Fetched by project, server, environment and version, and cached after the first successful
	 * fetch; a PackageNoFoundException leaves the field null so the next call tries again.
	 */
	public DeploymentPackage getJobPackage() throws PackageNoFoundException {
		if(jobPackage == null) {
			jobPackage = getDeploymentPackageService().fetchDeploymentPackage(getProject(), getServerDisplayname(), getEnvironmentName(), getVersion());
		}
		return jobPackage;
	}

	@Override
	public List<ProgressMonitor> getProgressMonitors() {
		if(progressMonitors==null) {
			progressMonitors = new ArrayList<>();
			try {
				for(ClasspathEntry classpathEntry : ProjectFilesHelper.getClassPathEntries(getProject(), true)) {
					progressMonitors.add(new FileTransferProgressMonitor(classpathEntry.getFile(), classpathEntry.getDependencies(), "PLUGIN"));
				}
				
				File dictionaryFile = ProjectFilesHelper.getDictionaryFile(getProject());
				if(dictionaryFile !=null ) {
					progressMonitors.add(new FileTransferProgressMonitor(dictionaryFile, "DICTIONARY"));
				}
				
				File orchestrationFile = ProjectFilesHelper.getOrchestrationFile(getProject());
				if(orchestrationFile != null) {
					progressMonitors.add(new FileTransferProgressMonitor(orchestrationFile, "ORCHESTRATION"));
				}
				
				File log4JFile = ProjectFilesHelper.getLog4JFile(getProject());
				if(log4JFile != null) {
					progressMonitors.add(new FileTransferProgressMonitor(log4JFile, "LOG4J"));
				}
				
				if(this.getJobPackage()!=null && this.getJobPackage().getPackageFile()!=null) {
					progressMonitors.add(new FileTransferProgressMonitor(new File(this.getJobPackage().getPackageFile()), "PACKAGE"));
				}
				
				// A batch definition on the request replaces the project's orchestration tasks as
				// the task source.
				List<MvTask> tasks = getJobRequest().getBatchDefinition() != null? getJobRequest().getBatchDefinition().getMvTasks().getTask(): ProjectFilesHelper.getOrchestrationProjectTasks(getProject());  
				for(MvTask task: tasks) {								
					if(Boolean.valueOf(task.getActive())) {
						// A task with targets contributes only the active subtasks of the target
						// whose name matches this server, environment and application; an active
						// task without targets is monitored itself.
						if(CollectionUtils.isNotEmpty(task.getTarget())) {
							for(MvTarget target: task.getTarget()) {
								String targetName = ProjectFilesHelper.constructTargetName(getServerDisplayname(), getEnvironmentName(), getApplicationName());									
								if(targetName.equals(target.getName()) &&
									target.getTask()!=null &&
									target.getTask().isEmpty()==false
								) {
									for(MvTask targetTask: target.getTask()) {
										if(Boolean.valueOf(targetTask.getActive())) {
											progressMonitors.add(new TaskProgressMonitor(targetTask.getName(), targetTask.getClazz()));
										}
									}												
								}
							}
						}else {
							progressMonitors.add(new TaskProgressMonitor(task.getName(),task.getClazz()));
						}
					}
				}
				for(MvFailureBranch branch : ProjectFilesHelper.getOrchestrationProjectFailureBranches(getProject())) {
					for(MvTask task : branch.getTask()) {
						if(Boolean.valueOf(task.getActive())) {
							progressMonitors.add(new FailureTaskProgressMonitor(branch.getName(), task.getName(), task.getClazz()));
						}
					}
				}
				
			} catch (Throwable e) {
				log.error(e.getMessage(), e);
			} 
		}
		return progressMonitors;
	}

	@Override
	protected void prepareExecution() throws JobHandlerException {
		// The reader watches the command's log file under this job's id. Calling getCommand here
		// means the command must be obtainable before execution starts.
		if(logReader==null) {
			logReader = new JobLogReader(getJobRequestId(), getCommand().logFile().getAbsolutePath());
		}
	}

	@Override
	protected void invokeCommand()throws JobHandlerException {
		// The reader is started only after the command has been invoked, so it follows the log the
		// command writes.
		super.invokeCommand();				
		if(logReader!=null) {
			logReader.start();
		}
	}
	
	@Override
	protected void addListeners() {
		super.addListeners();
		if(logReader!=null) {
			// Of the lifecycle events, only file changes are acted on; they are forwarded to
			// logFileChanged.
			logReader.addSubscriber(new SubjectDeploymentLifeCycle() {
				@Override
				public void readerClosed() {}
				@Override
				public void fileOpened() {}
				@Override
				public void fileDeleted() {}
				@Override
				public void fileChanged(String changes) {
					logFileChanged(changes);
				}
				@Override
				public void executionFinished(JobStatus status) {}
			});
		}
	}
	
	@Override
	public void handleJobError(JobHandlerException error) {
		// The root cause is stored on the package info before the base class handles the error, so
		// that finishJob, which keeps the message on error statuses, can persist it.
		attachErrorMsg(error);
		super.handleJobError(error);
	}
	
	@Override
	public void handleUnexpectedError(Throwable error) {
		attachErrorMsg(error);
		super.handleUnexpectedError(error);
	}

	private void attachErrorMsg(Throwable error) {
		// Stores only the root cause's message; a failure to load the package is logged so the
		// original error handling still goes ahead.
		try {
				getJobPackage().getPackageInfo(getProjectName()).setLastJobErrorMsg(ExceptionUtils.getRootCauseMessage(error));
		} catch (Throwable e) {
			log.error(e.getMessage(), e);
		}				
	}


	@Override
	public void cancel(String userName) throws JobHandlerException{
		// A halted job is set to RESUMING in memory and its command is resumed so that it is no
		// longer paused. Failures are logged, and the base cancel always runs afterwards.
		if(getJobRequest().getStatus().isTaskHalted()) {
			try {
				getJobRequest().setStatus(JobStatus.RESUMING);
				log.info("Resuming Job ID["+getJobRequestId()+"].");
				getCommand().resume();
			} catch (Throwable e) {
				log.error(e.getMessage(), e);
			}
		}
		super.cancel(userName);
	}

	@Override
	public void resume() throws JobHandlerException {
		// For a halted job the RESUMING status is saved first. The command is then resumed on a
		// daemon thread named after the job id, so the caller returns at once; errors there go
		// through handleUnexpectedError. Jobs in other states use the base behaviour.
		if(getJobRequest().getStatus().isTaskHalted()) {
			saveJob (getJobRequest().changeStatus(JobStatus.RESUMING));
			Thread resumeThread = new Thread(new Runnable() {				
				@Override
				public void run() {
					try {
						getCommand().resume();
					} catch (Exception e) {
						handleUnexpectedError(e);
					}
				}
			},"ResumeExecution-JOBID_"+getJobRequestId());
			resumeThread.setDaemon(true);
			resumeThread.start();
		}else {
			super.resume();
		}
	}

	
}
