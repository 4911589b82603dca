package com.jalvilia.rapiddeploy.service.schedule;

import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.plugin.RapidDeployService;

import org.quartz.SchedulerException;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * RapidDeploy Job Scheduler based on Quartz utility.
 * 
 */
@Transactional(propagation = Propagation.SUPPORTS, noRollbackFor = Exception.class)
public interface SchedulerService extends RapidDeployService {

	/**
	 * @throws SchedulerException
	 *             in case of an error when scheduling the job
	 */
	@Transactional(propagation = Propagation.NOT_SUPPORTED)
	void schedule(JobRequest jobRequest) throws SchedulerException;

	/**
	 * 
	 * @throws SchedulerException
	 *             in case of an error when cancelling the job
	 */
	@Transactional(propagation = Propagation.NOT_SUPPORTED)
	void cancel(JobRequest jobRequest) throws SchedulerException;
	
}
