/*
 * Promotes one deployment package to the project's promotion store on a worker thread and records
 * each step in a job log file. The constructor takes the project, package, request and config from
 * a PromoteJobHandler, picks the log file and writes a header to it; begin() starts a thread whose
 * run() calls doPromotion and then tells every subscriber the final JobStatus. The instance
 * subscribes to itself, so its own executionFinished is among those called. cancel() locks the
 * shared progress monitor, interrupts the worker and waits a bounded time for it. Failures become
 * FAILED or UNEXECUTABLE, are written to the log and are rethrown on the worker thread.
 */
package com.jalvilia.rapiddeploy.service.deploy;

import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.DeploymentPackage;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.domain.job.PromoteJobRequest;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginArtifact;
import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.service.artifactrepository.ArtifactRepositoryHandlerFactory;
import com.jalvilia.rapiddeploy.service.deploy.subjects.SubjectDeploymentLifeCycle;
import com.jalvilia.rapiddeploy.service.job.JobCommand;
import com.jalvilia.rapiddeploy.service.job.impl.PromoteJobHandler;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.utilities.bean.ExceptionHelper;
import com.jalvilia.rapiddeploy.utilities.config.GlobalConfig;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.jalvilia.rapiddeploy.utilities.io.FileListFilter;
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

/**
 * Handles the promotion of deployment packages.
 */
public class DeploymentPromoter implements Runnable, JobCommand, SubjectDeploymentLifeCycle {
	
	private static final Log log = LogFactory.getLog(DeploymentPromoter.class);
	
	private final GlobalConfig globalConfig;
	/**
	 * Job log file, fixed in the constructor; every later step appends to it and logFile() exposes
	 * it.
	 */
	private final File fileToWriteTo;
	/**
	 * Stays null until begin() runs, so cancel() before begin() only locks the monitor.
	 */
	private Thread executionThread;
	
	private final Project project;
	private final DeploymentPackage deploymentPackage;
	private final PromoteJobRequest jobRequest;
	/**
	 * Notified in insertion order by broadcastExecutionFinishedEvent; the contains checks keep
	 * each subscriber in the list at most once.
	 */
	private final List<SubjectDeploymentLifeCycle> subscribers = new ArrayList<SubjectDeploymentLifeCycle>();
	/**
	 * doPromotion raises this to 30, then 60, then completed; cancel() locks it before
	 * interrupting the thread.
	 */
	private final ProgressMonitor progressMonitor = new ProgressMonitor();
	/**
	 * Read once when the class loads and used as the file name of the log4j copy placed in the
	 * promotion store.
	 */
	public static final String LOG4J_FILE = PropertyCache.getProperty("deployment.log4j.filename");

	/**
	 * Any failure, including a runtime error from the job getters, is wrapped in a
	 * CommandInvocationException carrying the log file name, which is still null if the failure
	 * came before the name was chosen.
	 */
	public DeploymentPromoter(PromoteJobHandler job) throws CommandInvocationException, CommandExecutionException {
		String fileName = null;
		try {
			if (log.isDebugEnabled())
				log.debug("Deployment is being promoted.");
	
			this.globalConfig = job.getGlobalConfig();			
			this.jobRequest= job.getJobRequest();
			this.project = job.getProject();
			this.deploymentPackage = job.getDeploymentPackage();
			
			this.addSubscriber(this);
			
			// A non-blank log file in the request takes precedence; otherwise a path is built from
			// the project and global config.
			if (StringUtils.isNotBlank(job.getJobRequest().getLogfile()))
				fileName = job.getJobRequest().getLogfile();
			else
				fileName = ProjectFilesHelper.constructJobLogFilePath(this.project, null, this.globalConfig);
			
			this.fileToWriteTo = new File(fileName);	
			
			//StringBuffer to hold the promotion header stuff
			StringBuffer promoMsgHeader 	= new StringBuffer();
			promoMsgHeader.append("Initiating RapidDeploy Promotion at: ");
			promoMsgHeader.append(Calendar.getInstance().getTime());
			promoMsgHeader.append("\n\n------------------------------------\n");				
			promoMsgHeader.append("User:        ").append(jobRequest.getUserName()).append("\n");
			promoMsgHeader.append("Version:     ").append(jobRequest.getVersion()).append("\n");
			promoMsgHeader.append("------------------------------------\n");

			// The file is created first so that addContents has a file to append the header to.
			FileUtils.touch(this.fileToWriteTo);	
			FileServices.addContents(this.fileToWriteTo, promoMsgHeader.toString());	
		}
		
		//check for exceptions
		catch(FileNotFoundException fnfe) {
			log.error("Could not find log file: " + fileName );
			log.error(fnfe.getMessage(),fnfe);
			throw new CommandInvocationException(fileName, fnfe);
		}
		catch(IOException exc) {
			log.error("Could not create log file: " + fileName );
			log.error(exc.getMessage(),exc);
			throw new CommandInvocationException(fileName, exc);
		}
		catch(Throwable t) {
			throw new CommandInvocationException(fileName, t);
		}

	}
	

	@Override
	public void addSubscriber(SubjectDeploymentLifeCycle subscriber) {
		if(subscriber == null) return;
		if(!subscribers.contains(subscriber))
			subscribers.add(subscriber);
		
	}

	@Override
	public void removeSubscriber(SubjectDeploymentLifeCycle subscriber) {
		if(subscriber == null) return;
		if(subscribers.contains(subscriber))
			subscribers.remove(subscriber);
		
	}
	
	@Override
	public void cancel() {
		log.debug("Stopping thread");
		// The monitor is locked before the interrupt, so progress reporting is held while the
		// thread is stopped.
		progressMonitor.lock();
		if (executionThread != null) {
			log.debug("Waiting for thread to stop.");
			executionThread.interrupt();
			try {
				// Waits at most 6000 ms; if the worker is still running after that, cancel()
				// returns anyway.
				executionThread.join(6000);
			} catch (InterruptedException e) {
				log.warn(e.getMessage());
			}
		}
		log.debug("Stopped thread");
	}
	

	/**
	 * Begin new thread to handle the promotion of the deployment
	 */
	@Override
	public void begin() {
		// The thread name carries the request id, for example id 42 gives
		// "PackagePromoter-JOBID_42".
		executionThread = new Thread(this,"PackagePromoter-JOBID_"+jobRequest.getId());
		executionThread.start();	
	}

// ========== FILE/EXCEPTION HANDLING
	
	/**
	 * Handle the command exception that occurred while executing the commands
	 * @param e1
	 * @param status
	 * @param msg
	 */
	private void handleCommandException(Throwable e1, JobStatus status, StringBuffer msg) {
		// A failure while writing the message and stack trace is only logged, so subscribers are
		// still told the status before the rethrow.
		log.error("Promotion Execution Error: " + e1.toString());
		try {
			msg.append(ExceptionHelper.stack2string(e1)).append("\n\n");
			FileServices.addContents(fileToWriteTo, msg.toString());
			  
			} catch (FileNotFoundException e) {
			log.error(e.getMessage(),e);
			} catch (IOException e) {
			log.error(e.getMessage(),e);
			}
		broadcastExecutionFinishedEvent(status);
		// The wrapped exception ends the worker thread as uncaught, after the log and subscribers
		// have been updated.
		throw new RuntimeException(e1);
	}
	
	
// ========== MAIN STUFF
	
	/**
	 * Main method called to start the promotion
	 * @param pm the progress monitor
	 * @throws CommandInvocationException -  where a promotion failed
	 * @throws CommandExecutionException - handles the exception thrown by the executioner
	 */
	private void doPromotion(ProgressMonitor pm) throws CommandInvocationException, CommandExecutionException {
		
		//get the plugin for this deployment package
		IPluginArtifact repositoryHandler = ArtifactRepositoryHandlerFactory.getArtifactRepositoryType(this.project);
		// As the log text below shows, false gives the path to copy from and true gives the path
		// in the promotion store.
		String sourceFile = repositoryHandler.getDeploymentPackagePath(this.deploymentPackage, false); 
		String targetFile = repositoryHandler.getDeploymentPackagePath(this.deploymentPackage, true);
		
		File orchestrationFileSource = new File(ProjectFilesHelper.getOrchestrationFilePath(this.project));
		File log4jFileSource = new File(ProjectFilesHelper.getLog4JFilePath(this.project));
		// The orchestration and log4j copies land directly in the promotion store directory, not
		// beside the target archive.
		File orchestrationFileTarget = new File(repositoryHandler.getLocalPromotionStore()+ File.separatorChar+this.project.getOrchestrationFileName());
		File log4jFileTarget = new File(repositoryHandler.getLocalPromotionStore()+ File.separatorChar+ LOG4J_FILE);

		if (log.isDebugEnabled())
			log.debug("Copy from : " + sourceFile.toString() + " To: " + targetFile);
			
		StringBuffer buffer = new StringBuffer("Promoting files:").append("\n");
		buffer.append("Source: ").append(sourceFile).append("\n");
		buffer.append("Target: ").append(targetFile).append("\n");
		
		try {
			FileServices.addContents(fileToWriteTo, buffer.toString());
			
			//test if this repository type allows archive promotion
			if (!repositoryHandler.canPromoteArchive()) {
				
				FileServices.addContents(fileToWriteTo, "This projects artifact plugin: " + repositoryHandler.getPluginName() + " does not support deployment promotion.");
				
				throw new CommandInvocationException("This projects artifact plugin: " + repositoryHandler.getPluginName() + " does not support deployment promotion.");
			}
		}
		//check for exceptions
		catch(FileNotFoundException fnfe) {
			log.error("Could not find log file: " + fileToWriteTo.getName() );
			log.error(fnfe.getMessage(),fnfe);
			throw new CommandInvocationException(fileToWriteTo.getName());
		}
		//possibly IOException
		catch(Exception exc) {
			log.error("Could not write to log file: " + fileToWriteTo.getName() );
			log.error(exc.getMessage(),exc);
			throw new CommandInvocationException(fileToWriteTo.getName());
		}

		// Progress is 30 once the header is written and the plugin supports promotion.
		pm.increase(30); //30% complete
		
		try {
			
			File targetF = new File(targetFile);
			
			//TeamSite should only ever have 1 deployment in the live environment  if not fail promotion
			String pattern = "." + deploymentPackage.getArchiveType().toString();
			// The filter pattern is a dot plus the archive type, for example ".zip". listFiles
			// returns null when the directory is missing or unreadable, hence the null checks
			// below.
			File[] existingPromoFiles = targetF.getParentFile().listFiles(new FileListFilter(pattern));
			
			// A store path containing "teamsite" in any case allows at most one archive: two or
			// more stop the promotion, and exactly one is deleted before the new one is promoted.
			if(repositoryHandler.getLocalPromotionStore().toLowerCase().contains("teamsite")) {
				if(existingPromoFiles != null && existingPromoFiles.length > 1)
					throw new CommandExecutionException("A file count of " + existingPromoFiles.length + " was found where 0 or 1 expected in " + targetF.getParent());
				
				if(existingPromoFiles != null && existingPromoFiles.length == 1) {
					FileServices.addContents(fileToWriteTo, "Delete existing file : " + existingPromoFiles[0].toString());
					existingPromoFiles[0].delete();
				}
			}
			//other promotion stores can have any number of versions
			else {
				// Other stores keep every earlier version; only a note is logged.
				FileServices.addContents(fileToWriteTo, "Promoting file with no constraints : " + targetF.getAbsolutePath() + "\n");
			}
			

			pm.increase(60); // 60% complete
		
			// If cancel() interrupts the thread during this pause, the InterruptedException
			// reaches the general handler below and the job ends UNEXECUTABLE.
			Thread.sleep(100);
			
			// Each copy happens only when its source is readable; a missing orchestration or log4j
			// file is skipped without an entry in the log.
			if(orchestrationFileSource.canRead())
				FileServices.copy(orchestrationFileSource, orchestrationFileTarget);
			
			if(log4jFileSource.canRead()) 
				FileServices.copy(log4jFileSource, log4jFileTarget);
				
			// Applies the same case-insensitive "teamsite" test as above and marks the target path
			// read-only before the handler promotes the archive.
			if (!repositoryHandler.getLocalPromotionStore().toLowerCase().contains("teamsite"))
				targetF.setReadOnly();
			
		

			// The repository handler performs the actual promotion of the package.
			repositoryHandler.promoteArchive(this.deploymentPackage);
				
			pm.completed(); //100% complete
		
		
		} 
		catch(RapidDeployException exc) {
			log.error(exc.getMessage(),exc);
			throw new CommandExecutionException(exc.toString(), exc);
			
		}
		catch (IOException e) {
			log.error(e.getMessage(),e);
			throw new CommandInvocationException(e.toString(), e);
		}
		catch (Exception e1) {
			log.error(e1.getMessage(),e1);
			throw new CommandInvocationException(e1.toString(), e1);
		}
		
	}
	
	@Override
	public File logFile() {
		return this.fileToWriteTo;
	}

// ======= UNUSED METHODS
	@Override
	public void executionFinished(JobStatus reasons) {
		//Unused
	}
	@Override
	public void fileChanged(String updates) {
		//Unused
	}
	@Override
	public void fileDeleted() {
		//Unused
	}

	@Override
	public void fileOpened() {
		//Unused
	}

	@Override
	public void readerClosed() {
		//Unused
	}

// ========== LIFECYCLE STUFF
	
	void broadcastExecutionFinishedEvent(JobStatus status) {
		log.debug("Execution finished");
		// This instance was added in the constructor, so it is notified first.
		for (SubjectDeploymentLifeCycle subject : this.subscribers) {
			subject.executionFinished(status);
		}
	}
	
// ========== RUN
	
	@Override
	public void run() {

		try {	
			//Execute the promotion
			doPromotion(progressMonitor);
	
			try {
				// A failure while writing the footer is only logged, so the job still reports
				// COMPLETED.
				FileServices.addContents(fileToWriteTo, "\n\nEnd Promotion at: " + new Date() + " - Completed Successfully.\n");
			} catch (FileNotFoundException e) {
				log.error(e.getMessage(),e);
			} catch (IOException e) {
				log.error(e.getMessage(),e);
			}
			broadcastExecutionFinishedEvent(JobStatus.COMPLETED);
		}
		//delegate to here
		catch(CommandExecutionException ex1) {
			// Execution errors map to FAILED. Invocation errors and anything else, including
			// runtime errors, map to UNEXECUTABLE.
			StringBuffer msg = new StringBuffer("Promotion Execution Error (details follow):\n\n");
			handleCommandException(ex1, JobStatus.FAILED, msg);
		}
		catch(CommandInvocationException ex) {
			// Only this branch logs the full exception before the shared handler, which logs its
			// string form again.
			log.error(ex.getMessage(),ex);
			StringBuffer msg = new StringBuffer("Promotion error (details follow):\n\n"); 
			handleCommandException(ex, JobStatus.UNEXECUTABLE, msg);
		}
		catch(Throwable t1) {
			StringBuffer msg = new StringBuffer("Promotion Execution Fatal Error (details follow):\n\n");
			handleCommandException(t1, JobStatus.UNEXECUTABLE, msg);
		}
	}

	@Override
	public ProgressMonitor progressMonitor() {
		// The same monitor instance is advanced by doPromotion and locked by cancel().
		return this.progressMonitor;
	}

	@Override
	public void resume() {
		//Not used for promotions
	}

}
