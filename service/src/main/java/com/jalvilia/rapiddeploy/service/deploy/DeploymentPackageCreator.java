/*
 * Creates a deployment package on its own thread and keeps a log file for the job. The constructor
 * copies the job's project, package, user and request, registers itself as a lifecycle subscriber
 * and writes a header to the log. begin starts the thread, whose run method builds the archive
 * through the project's artifact repository handler, using the root and sources given by its SCM
 * handler. Each outcome reaches subscribers as a JobStatus: completed, cancelled, failed or
 * unexecutable. cancel locks the shared progress monitor and interrupts the thread.
 */
package com.jalvilia.rapiddeploy.service.deploy;

import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.DeploymentPackage;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.domain.job.PackageCreationJobRequest;
import com.jalvilia.rapiddeploy.domain.log.JobFileLog;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginArtifact;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginScm;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.exceptions.CommandTerminationException;
import com.jalvilia.rapiddeploy.exceptions.ProgressLockedException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.service.artifactrepository.ArtifactRepositoryHandlerFactory;
import com.jalvilia.rapiddeploy.service.cm.CmHandlerFactory;
import com.jalvilia.rapiddeploy.service.deploy.subjects.SubjectDeploymentLifeCycle;
import com.jalvilia.rapiddeploy.service.job.JobCommand;
import com.jalvilia.rapiddeploy.service.job.impl.PackageCreationJobHandler;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.utilities.bean.ExceptionHelper;
import com.jalvilia.rapiddeploy.utilities.config.GlobalConfig;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.progress.ProgressMonitor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeploymentPackageCreator implements Runnable, JobCommand, SubjectDeploymentLifeCycle {

    private static final Log log = LogFactory.getLog(DeploymentPackageCreator.class);
	/**
	 * Loaded from the property cache once, when the class loads.
	 */
	public static final String LOG4J_FILE = PropertyCache.getProperty("deployment.log4j.filename");

	private final GlobalConfig globalConfig;
    /**
     * The constructor, run and handleCommandException all write to this same file.
     */
    private final File fileToWriteTo;
	/**
	 * Stays null until begin is called, which is why cancel checks it.
	 */
	private Thread executionThread;
	private final Project project;
	private final DeploymentPackage deploymentPackage;
	private final UserDetail userDetail;
	private final PackageCreationJobRequest jobRequest;
    /**
     * Holds each subscriber at most once; addSubscriber ignores null and duplicates.
     */
    private final List<SubjectDeploymentLifeCycle> subscribers = new ArrayList<SubjectDeploymentLifeCycle>();
	/**
	 * Shared between the worker thread and cancel, which locks it from the caller's thread.
	 */
	private final ProgressMonitor progressMonitor = new ProgressMonitor();

	/**
	 * Any failure during setup, including a RuntimeException or Error, is rethrown as
	 * CommandInvocationException carrying the log path. That path is still null if the failure
	 * came before it was worked out.
	 */
	public DeploymentPackageCreator(PackageCreationJobHandler job) throws CommandInvocationException, CommandExecutionException {
		String deploymentLogFileAsString = null;

		try {
            if (log.isDebugEnabled()) {
                log.debug("Package is being created.");
            }

            // globals
            this.globalConfig = job.getGlobalConfig();
            this.jobRequest = job.getJobRequest();
            this.project = job.getProject();
            this.userDetail = job.getUserDetail();
			this.deploymentPackage = job.getDeploymentPackage();

            // add only me as a subscriber
            this.addSubscriber(this);

            // log file (for later)
            deploymentLogFileAsString = StringUtils.isNotBlank(job.getJobRequest().getLogfile()) ? job.getJobRequest().getLogfile()
                    : ProjectFilesHelper.constructJobLogFilePath(project, null, globalConfig);
            // A log file named on the request takes priority; otherwise a path is built from the
            // project and the global config.
            fileToWriteTo = new File(deploymentLogFileAsString);

            // create the log file
            StringBuffer buffer = new StringBuffer();
            buffer.append("Initiating RapidDeploy Package Creator at: ").append(Calendar.getInstance().getTime());
            buffer.append("\n\n------------------------------------\n");
            buffer.append("Project: ").append(project.getName()).append("\n");
            buffer.append("User:        ").append(jobRequest.getUserName()).append("\n");
            buffer.append("Version:     ").append(jobRequest.getVersion()).append("\n");
            buffer.append("------------------------------------\n");
            // touch creates the file and any missing parent directories before the header is
            // written.
            FileUtils.touch(fileToWriteTo);
            FileServices.addContents(fileToWriteTo, buffer.toString());
        } catch (FileNotFoundException e) {
			log.error("Could not find log file: " + deploymentLogFileAsString);
			log.error(e.getMessage(), e);
			throw new CommandInvocationException(deploymentLogFileAsString, e);
		} catch (IOException e) {
			log.error("Could not create log file: " + deploymentLogFileAsString);
			log.error(e.getMessage(), e);
			throw new CommandInvocationException(deploymentLogFileAsString, e);
		} catch (RapidDeployException e) {
			log.error(e.getMessage(), e);
			throw new CommandInvocationException(deploymentLogFileAsString, e);
		} catch (Throwable e) {
			throw new CommandInvocationException(deploymentLogFileAsString, e);
		}
	}

	/**
	 * This class's own executionFinished does nothing, so broadcasts only have an effect for other
	 * subscribers added here.
	 */
	public void addSubscriber(SubjectDeploymentLifeCycle subscriber) {
        if (subscriber == null) return;
        if (!subscribers.contains(subscriber)) {
            subscribers.add(subscriber);
        }
    }

    public void removeSubscriber(SubjectDeploymentLifeCycle subscriber) {
        if (subscriber == null) return;
        if (subscribers.contains(subscriber)) {
            subscribers.remove(subscriber);
        }
    }

	public void cancel() {
		log.debug("Stopping thread");
		// The monitor is locked before the interrupt; run reports a ProgressLockedException as a
		// CANCELLED status.
		progressMonitor.lock();
		if (executionThread != null) {
			log.debug("Waiting for thread to stop.");
			// Kill the thread, and make sure we wait for it to grind
			// to a halt. We won't allow it to run any funky code
			// if we don't sync. with it first.
			executionThread.interrupt();
			try {
				// Waits at most 6000 ms; if the thread is still running after that, cancel returns
				// anyway.
				executionThread.join(6000);
			} catch (InterruptedException e) {
				log.warn(e.getMessage());
			}
		}
		log.debug("Stopped thread");
	}

	public void resume() {
		// ignore
	}

	/**
	 * Each call creates and starts a new thread and overwrites the reference that cancel uses.
	 */
	public void begin() {
		executionThread = new Thread(this, "PackageCreator-JOBID_" + jobRequest.getId());
		executionThread.start();
	}

	/**
	 * Adds the stack trace to the message, writes it to the job log, reports the status to
	 * subscribers and then rethrows as RuntimeException, which ends the worker thread. A failed
	 * log write is only logged, so the broadcast still happens.
	 */
	private void handleCommandException(Throwable e1, JobStatus status, StringBuffer msg) {
		log.error("Package Building Execution Error: " + e1.toString());
		try {
			msg.append(ExceptionHelper.stack2string(e1)).append("\n\n");
			FileServices.addContents(fileToWriteTo, msg.toString());
		} catch (FileNotFoundException e) {
			log.error(e.getMessage(), e);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
		broadcastExecutionFinishedEvent(status);
		throw new RuntimeException(e1);
	}

	public File logFile() {
		return fileToWriteTo;
	}

	public void executionFinished(JobStatus status) {
		// this watcher is not supposed to be listening for finished events,
		// just ignore them. If they exist.
	}

	@Override
	public void fileChanged(String changes) {
		/* ignore */
	}

	@Override
	public void fileDeleted() {
		/* ignore */
	}

	@Override
	public void fileOpened() {
		/* ignore */
	}

	@Override
	public void readerClosed() {
		/* ignore */
	}

	/**
	 * Called from run on success and from handleCommandException on each failure.
	 */
	void broadcastExecutionFinishedEvent(JobStatus status) {
		log.debug("Execution finished");
		for (SubjectDeploymentLifeCycle subject : subscribers) {
			subject.executionFinished(status);
		}
	}

	public void run() {
		try {
            // Both handlers are looked up before anything is written, so a lookup failure is
            // reported as UNEXECUTABLE unless it is a RapidDeployException.
            IPluginArtifact repositoryHandler = ArtifactRepositoryHandlerFactory.getArtifactRepositoryType(project);
            IPluginScm scmHandler = CmHandlerFactory.getCmType(project);

			//
            // Create the package and store in the repository
            //
			FileServices.addContents(fileToWriteTo, "\nStarting package Creation: " + deploymentPackage.getPackageFileName() + "\n");
			// Progress moves by 25 before the archive is built and is set complete only after it
			// succeeds.
			progressMonitor.increase(25);
            repositoryHandler.createArchive(deploymentPackage, userDetail, project.getResourceList().getResources(), new ArrayList<>(), scmHandler.getRoot(),
                    scmHandler.listSources(), new JobFileLog(fileToWriteTo));
            FileServices.addContents(fileToWriteTo, "\n\nEnd Package Creation at: " + new Date() + " - Completed Successfully.\n");
            progressMonitor.completed();
            broadcastExecutionFinishedEvent(JobStatus.COMPLETED);
        } catch (ProgressLockedException e) {
			StringBuffer msg = new StringBuffer("Package Creation Cancelled (details follow):\n\n");
			handleCommandException(new CommandTerminationException("Package Creation terminated by user."),
					JobStatus.CANCELLED, msg);
        } catch (RapidDeployException e1) {
			StringBuffer msg = new StringBuffer("Package Creation Error (details follow):\n\n");
			handleCommandException(e1, JobStatus.FAILED, msg);
		} catch (Throwable e1) {
			StringBuffer msg = new StringBuffer("Package Creation Fatal Error (details follow):\n\n");
			handleCommandException(e1, JobStatus.UNEXECUTABLE, msg);
		}
	}

	@Override
	public ProgressMonitor progressMonitor() {
		return progressMonitor;
	}
}
