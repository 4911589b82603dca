/*
 * Quartz job that runs a stored job request when its trigger fires. It reads the request id from
 * the JobDataMap, loads the request, and acts only if the status is scheduled. A cron request is
 * copied into a one-off child that runs now, and the recurring parent is finished as COMPLETED
 * once its cron end date is at or before the next fire time; a non-cron request runs itself. A
 * blackout period cancels the run instead of starting it, and any uncaught failure unschedules the
 * firing trigger.
 */
package com.jalvilia.rapiddeploy.service.job;

import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.domain.xml.blackout.BlackoutPeriod;
import com.jalvilia.rapiddeploy.repository.job.JobRequestRepository;
import com.jalvilia.rapiddeploy.service.blackout.BlackoutService;
import com.jalvilia.rapiddeploy.utilities.io.DeepCopy;
import com.jalvilia.rapiddeploy.utilities.spring.AppContext;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class JobScheduler implements Job {
	
	/**
	 * The key under which the request id is stored; execute reads it with getInt.
	 */
	public static final String JOB_ID_KEY = "jobId";
	public static final String JOB_USERNAME = "jobUserName";
	public static final String SCHEDULE_GROUP_NAME = "Scheduled Jobs";
	
	private static final Log log = LogFactory.getLog(JobScheduler.class);
	
	private JobRequest scheduleJobRequest = null;	
	
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		if (log.isDebugEnabled()){
			log.debug("Entering execute");
		}
		
		JobDataMap dataMap = context.getJobDetail().getJobDataMap();		
		int jobId = dataMap.getInt(JOB_ID_KEY);
		try {
			scheduleJobRequest = getJobRequestRepository().findById(jobId);
			if (scheduleJobRequest.getStatus().isScheduled()) {
				JobRequest jobRequest;
				if (StringUtils.isNotBlank(scheduleJobRequest.getCronValue())) {
					jobRequest = (JobRequest) DeepCopy.copyQuietly(scheduleJobRequest);
					// The copy drops its id and schedule fields and points back to the recurring
					// request through parentJobId.
					jobRequest.setId(null);
					jobRequest.setRequestDate(new Date());
					jobRequest.setScheduledDate(null);
					jobRequest.setCronValue(null);				
					jobRequest.setCronEndDate(null);
					jobRequest.setParentJobId(jobId);								
															
					// Example: a cron end date of 18:00 and a next fire of 18:30 finish the parent
					// now, while this fire's child still runs; with no next fire time, the parent
					// is not finished here.
					if (scheduleJobRequest.getCronEndDate()!=null && context.getNextFireTime()!=null && scheduleJobRequest.getCronEndDate().getTime() <= context.getNextFireTime().getTime()) {
						scheduleJobRequest.setProgressValue(100F);									
						//Finished
						JobHandler<?> jobHandler = getJobHandlerFactory().create(scheduleJobRequest);
						if (jobHandler!=null) {
							jobHandler.finishJob(JobStatus.COMPLETED, this.getClass().getSimpleName());
						}							
					}				
				}
				else {
					jobRequest = scheduleJobRequest;										
				}
				
				JobHandler<?> jobHandler = getJobHandlerFactory().create(jobRequest);
				if (jobHandler!=null) {
					try {
						BlackoutPeriod blackoutPeriod = getBlackoutService().isBlackoutTime(new Date(), JobRequest.getProjectName(jobRequest), JobRequest.getEnvTypeName(jobRequest));
						if (blackoutPeriod==null) {
							jobHandler.startCommand();
						}
						else {
							jobHandler.finishJob(JobStatus.CANCELLED, this.getClass().getSimpleName());
						}							
					}
					catch (Throwable e) {
						// Errors raised while starting or cancelling go to the handler and do not
						// reach the outer catch.
						jobHandler.handleUnexpectedError(e);
					}					
				}				
			}			
		}
		catch (Throwable e) {
			log.error(e.getMessage(), e);			
			JobExecutionException jobExecutionException = new JobExecutionException(e.getMessage(), e);
			// Failures in loading, copying or creating handlers land here, and the firing trigger
			// is unscheduled so it does not fire again.
			jobExecutionException.setUnscheduleFiringTrigger(true);
			throw jobExecutionException;
		}
				
	}
	
	private JobHandlerFactory getJobHandlerFactory() {
		// Beans are looked up by name from AppContext on each call rather than injected.
		return AppContext.get().getBean("jobHandlerFactory", JobHandlerFactory.class);
	}
	
	private JobRequestRepository getJobRequestRepository() {
		return AppContext.get().getBean("jobRequestRepository", JobRequestRepository.class);
	}

	private BlackoutService getBlackoutService() {
		return AppContext.get().getBean("blackoutService", BlackoutService.class);
	}

}
