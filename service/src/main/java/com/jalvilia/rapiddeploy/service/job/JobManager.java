/*
 * Runs job handlers on one background thread that moves them through three in-memory collections.
 * offerJob appends to a queue, and every two seconds the worker starts the head of the queue while
 * fewer deployment handlers are running than the configured maximum. It then tracks running
 * handlers until their status reports finished, and in non-clustered mode keeps finished ones for
 * a short window. Status is read from the repository in clustered mode and from each handler's own
 * request otherwise. The thread is built in the constructor, started by init and stopped by
 * destroy, after which queued and running jobs are cancelled.
 */
package com.jalvilia.rapiddeploy.service.job;

import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.exceptions.JobHandlerException;
import com.jalvilia.rapiddeploy.repository.job.JobRequestRepository;
import com.jalvilia.rapiddeploy.service.job.impl.DeploymentJobHandler;
import com.jalvilia.rapiddeploy.utilities.config.GlobalConfig;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Singleton
@Named("jobManager")
public class JobManager {
		
	private static final Log log = LogFactory.getLog(JobManager.class);	
	
	/**
	 * How many seconds a finished job stays listed after its end date; it is read once when the
	 * class loads and defaults to 10.
	 */
	private static final int FINISHED_JOBS_WINDOW_TIME = PropertyCache.getPropertyAsNumber("rapiddeploy.web.finished.jobs.window.time", 10).intValue();
	
	/**
	 * offerJob writes here from caller threads while the worker polls, which a concurrent queue
	 * allows without locking.
	 */
	private final Queue<JobHandler<? extends JobRequest>> queuedJobs = new ConcurrentLinkedQueue<JobHandler<? extends JobRequest>>();
	/**
	 * Synchronized lists: the worker thread changes them, and getAllJobRequests copies them from
	 * caller threads.
	 */
	private final List<JobHandler<? extends JobRequest>> runningJobs = new Vector<JobHandler<? extends JobRequest>>();
	private final List<JobHandler<? extends JobRequest>> finishedJobs = new Vector<JobHandler<? extends JobRequest>>();
	
	@Inject
	private GlobalConfig globalConfig;
	
	@Inject
	private JobRequestRepository jobRequestRepository;
	
	@Inject
	private JobHandlerFactory jobHandlerFactory;
	
	/**
	 * Loop flag: init sets it, and destroy or an interrupt clears it; the worker checks it once
	 * per pass.
	 */
	private boolean running = false;
	private Thread thread = null;
	
	public JobManager() {
		// The Runnable reads injected fields only after the thread starts in init; in this
		// constructor they are still null.
		this.thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				log.info("Thread Started.");
				// In non-clustered mode, requests left in a queued status in the repository are
				// cancelled once through new handlers before the loop starts; a failure on one is
				// logged and the rest still proceed.
				if (!globalConfig.isRapidDeployClustered()) {
					//Solo Mode
					// Cancel all jobs in queued states before starting the loop
					Collection<JobRequest> jobRequests2TakeAction = jobRequestRepository.findAllByStatus(JobStatus.getAllForQueuedJobs());
					if (CollectionUtils.isNotEmpty(jobRequests2TakeAction)) {
						for (JobRequest queuedRequest : jobRequests2TakeAction) {
							try {
								final JobHandler<?> queuedJob = jobHandlerFactory.create(queuedRequest);
								if (queuedJob!=null) {
									queuedJob.cancel(getClass().getSimpleName());
									JobManager.log.info("Job ID[" + getJobId(queuedJob) + "] Cancelled.");
								}
							} catch (Exception e) {
								JobManager.log.error(e.getMessage(),e);
							}
						}
					}
				}
				
				
				while (running) {
					try {
						Iterator<JobHandler<? extends JobRequest>> iterator;						
						
						if (CollectionUtils.isNotEmpty(queuedJobs)) {
							// Only DeploymentJobHandler instances count against the limit, yet the
							// head of the queue is started whatever its type, one job per pass.
							// Example: with a maximum of 2 and two deployments running, nothing
							// starts.
							if (globalConfig.getMaxSimultaneousDeployments() > getDeploymentJobsCount(runningJobs)) {
								// Only this thread removes from the queue, so after the non-empty
								// check poll returns a job.
								JobHandler<?> job = queuedJobs.poll();
								try {
									JobManager.log.info("Executing Job ID[" + getJobId(job) + "].");
									// The job is listed as running before execute, so a job whose
									// execute throws is still tracked and later removed by its
									// status.
									runningJobs.add(job);
									job.execute();
								}
								catch (Throwable e) {
									JobManager.log.fatal(e.getMessage(), e);
								}
							}
							else {
								// At capacity, queued jobs are not started, but cancelled ones are
								// dropped from the queue.
								iterator = queuedJobs.iterator();
								while (iterator.hasNext()) {
									JobHandler<? extends JobRequest> queuedJob = iterator.next();									
									
									if (globalConfig.isRapidDeployClustered()) {
										//Cluster Mode, read the queued job status from the repository
										JobStatus queuedJobStatus = jobRequestRepository.findJobStatus(queuedJob.getJobRequestId());
										if (queuedJobStatus.isCancelled()) {
											iterator.remove();
										}
									}
									else {
										//Solo Mode
										if (queuedJob.getJobRequest().getStatus().isCancelled()) {
											iterator.remove();
										}
									}									
								}
							}							
						}
						
						if (CollectionUtils.isNotEmpty(runningJobs)) {
							iterator = runningJobs.iterator();
							while (iterator.hasNext()) {
								JobHandler<? extends JobRequest> runningJob = iterator.next();
								JobStatus currentJobStatus;
								
								if (globalConfig.isRapidDeployClustered()) {
									//Cluster Mode, read the running job status from the repository
									currentJobStatus = jobRequestRepository.findJobStatus(runningJob.getJobRequestId());									
								}
								else {
									currentJobStatus = runningJob.getJobRequest().getStatus();
								}
								
								// Cancelling runs on another thread and does not remove the job;
								// the job leaves the list only once its status reports finished.
								if (currentJobStatus.isCancelled()) {
									runCancelJob(runningJob);									
								}
								
								if (currentJobStatus.isFinished()) {
									JobManager.log.info("Job ID[" + getJobId(runningJob) + "] Finished.");
									iterator.remove();
									// In clustered mode a finished job leaves memory at once.
									if (!globalConfig.isRapidDeployClustered()) {
										//Solo Mode
										finishedJobs.add(runningJob);
									}									
								}								
							}
						}
						
						if (CollectionUtils.isNotEmpty(finishedJobs)) {
							Calendar cal = Calendar.getInstance();
							// The cutoff is now minus the window. With the default of 10 seconds,
							// a job that ended 15 seconds ago is removed and one that ended 5
							// seconds ago stays; a job with no end date is removed on the first
							// pass.
							cal.add(Calendar.SECOND, FINISHED_JOBS_WINDOW_TIME * -1);							
							iterator = finishedJobs.iterator();
							while (iterator.hasNext()) {
								JobHandler<? extends JobRequest> finishedJob = iterator.next();
								JobRequest finishedRequest = finishedJob.getJobRequest();
								
								//ENDED JOB OUT OF WINDOW TIME
								if (finishedRequest.getEndDate() == null || cal.getTime().after(finishedRequest.getEndDate())) { 
									iterator.remove();		
								}
							}
						}
						
						// If a pass throws, this sleep is skipped and the next pass begins at
						// once.
						Thread.sleep(2000);
					}
					catch (InterruptedException e) {
						running = false;
					} catch (Throwable e) {
						log.fatal(e.getMessage(), e);
					}
				}
				
				// Each queued and running job is cancelled in its own try, so one failure does not
				// stop the rest; finished jobs are left alone.
				List<JobHandler<?>> jobsToCancel = new ArrayList<JobHandler<?>>();
				jobsToCancel.addAll(queuedJobs);
				jobsToCancel.addAll(runningJobs);
				for (JobHandler<?> jobHandler : jobsToCancel) {
					try {
						JobManager.log.info("Cancelling Job ID[" + getJobId(jobHandler) + "].");
						jobHandler.cancel(getClass().getSimpleName());
					}
					catch (Throwable e) {
						JobManager.log.error(e.getMessage(), e);
					}
				}
				
				log.info("Thread Finished.");
			}
			
			// Runs the cancel on a daemon thread named after the job id, so a slow cancelExecution
			// neither holds up the loop nor keeps the JVM alive.
			private void runCancelJob(final JobHandler<? extends JobRequest> job) throws JobHandlerException {
				Thread cancelThread = new Thread(
						new Runnable() {

							@Override
							public void run() {
								cancelJob(job);
							}
						},		
						"CancelExecution-JOBID_" + JobManager.getJobId(job));
				cancelThread.setDaemon(true);
				cancelThread.start();
			}
			
			private void cancelJob(JobHandler<? extends JobRequest> job) {
				try {
					// The status is set to CANCELLED before cancelExecution runs, so it is set
					// even if that call throws.
					job.getJobRequest().setStatus(JobStatus.CANCELLED);
					JobManager.log.info("Cancelling Job ID[" + getJobId(job) + "].");
					job.cancelExecution(this.getClass().getSimpleName());
				}
				catch (Throwable e) {
					JobManager.log.error(e.getMessage(), e);
				}				
			}
		}, "Job-Manager");
	}
	
	@PostConstruct
	public void init() {
		// The flag is set before the thread starts, because the loop exits at once if running is
		// false; a Thread can start only once.
		this.running = true;
		this.thread.start();
	}

	
	@PreDestroy
	public void destroy() {
		// join waits up to 120000 ms for the loop to end; the worker is interrupted only if this
		// waiting thread is itself interrupted while the worker is still alive.
		this.running = false;
				
		if (this.thread!=null && this.thread.isAlive()) {
			try {
				this.thread.join(120000);
			} catch (InterruptedException e) {
				if (this.thread.isAlive()) {
					log.info("Thread stopping, it is still alive after 2 minutes timeout. Trying thread iterruption.");					
					this.thread.interrupt();
				}
			}
		}
		
		this.thread = null;
	}
	
	public boolean offerJob(JobHandler<?> job)
	{
		if (log.isDebugEnabled()) {
			log.debug("Job Manager: Offering New Job.");
		}
		// ConcurrentLinkedQueue.offer returns true for any non-null job and throws
		// NullPointerException on null.
		return queuedJobs.offer(job);			
	}
	
	private static String getJobId(JobHandler<?> job) {
		// Returns "-" when the job, its request or the id is null, so log lines still work for a
		// partial job.
		if (job !=null && job.getJobRequest() != null && job.getJobRequestId()!=null) {
			return String.valueOf(job.getJobRequestId());
		}
		return "-";
	}
	
	private static int getDeploymentJobsCount(List<JobHandler<? extends JobRequest>> jobs)
	{
		int counter = 0;
		// A null or empty list gives 0.
		if (CollectionUtils.isNotEmpty(jobs))
		{
			for (JobHandler<? extends JobRequest> job : jobs) {
				if (job instanceof DeploymentJobHandler) counter++;
			}
		}
		return counter;
	}
	
	/**
	 * Copies the queued, running and finished jobs in that order, one collection at a time rather
	 * than as one atomic snapshot.
	 */
	public List<JobRequest> getAllJobRequests() {
		List<JobHandler<? extends JobRequest>> allJobs = new ArrayList<JobHandler<? extends JobRequest>>();
		allJobs.addAll(queuedJobs);
		allJobs.addAll(runningJobs);
		allJobs.addAll(finishedJobs);
						
		List<JobRequest> result = new ArrayList<JobRequest>();
		for (JobHandler<? extends JobRequest> job : allJobs) {
				result.add(job.getJobRequest());
		}
		
		return result;
	}

	
	/**
	 * Linear search: returns the first request whose id equals jobId, or null when none does.
	 */
	public JobRequest getJobRequest(Integer jobId)
	{
		for (JobRequest request : getAllJobRequests())
		{
			if (request.getId().equals(jobId)) return request;
		}
		return null;
	}
}
