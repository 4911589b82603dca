package com.jalvilia.rapiddeploy.service.schedule.impl;

import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.service.job.JobScheduler;
import com.jalvilia.rapiddeploy.service.schedule.SchedulerService;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;

@Named("schedulerService")
public class SchedulerServiceImpl implements SchedulerService {

	private static final Log log = LogFactory.getLog(SchedulerServiceImpl.class);

	@Inject
	private SchedulerFactoryBean quartzScheduler;

	/**
	 * @see com.jalvilia.rapiddeploy.service.schedule.SchedulerService#schedule(com.jalvilia.rapiddeploy.domain.job.JobRequest)
	 */
	@Override
	public void schedule(JobRequest jobRequest) throws SchedulerException {

		if (log.isDebugEnabled()) {
			log.debug("schedule");
		}

		// ir al scheduler
		final Scheduler scheduler = getScheduler();

		// para verificar si ya existe tal job request en el scheduler
		final String triggerRef = formatJobRequestTrigger(jobRequest);

		try {
			boolean reschedule = true;

			final TriggerKey triggerKey = new TriggerKey(triggerRef,"Scheduled Jobs");

			// The trigger key depends only on the request id, so each request has at most one
			// trigger. An existing trigger means reschedule instead of creating a new job.
			Trigger jobTrigger = scheduler.getTrigger(triggerKey);
			if (null == jobTrigger) {
				reschedule = false;
			}

			final Calendar cal = Calendar.getInstance();

			// The start is never earlier than now, so a scheduled date in the past fires at once.
			// A null scheduled date fails here and is rethrown as SchedulerException.
			Date startAt = cal.getTime();
			if (jobRequest.getScheduledDate().after(cal.getTime())) {
				startAt = jobRequest.getScheduledDate();
			}

			// se crea el trigger para programar
			jobTrigger = StringUtils.isNotBlank(jobRequest.getCronValue()) ?
					TriggerBuilder.newTrigger().withIdentity(triggerKey).
					startAt(startAt).endAt(jobRequest.getCronEndDate()).
					withSchedule(CronScheduleBuilder.cronSchedule(jobRequest.getCronValue())).
					build() :
					TriggerBuilder.newTrigger().withIdentity(triggerKey).
					startAt(startAt).
					build();

			if (!reschedule) {
				
				// The job name "JobReq"+id differs from the trigger name "JobReq-"+id. Both live
				// in group "Scheduled Jobs".
				final JobKey jobKey = new JobKey(formatJobRequestName(jobRequest),"Scheduled Jobs");

				// Se crea el objeto que ejecutara el job
				final JobDetail jobDetail = JobBuilder.newJob(JobScheduler.class).withIdentity(jobKey).build();
				
				//Se propaga el id del job y el uusuario que lo ejecuta.
				jobDetail.getJobDataMap().put("jobId", jobRequest.getId());
				// The data map is filled only on the first scheduling. Rescheduling swaps the
				// trigger and keeps this JobDetail with its original jobId and jobUserName.
				jobDetail.getJobDataMap().put("jobUserName", jobRequest.getUserName());

				scheduler.scheduleJob(jobDetail, jobTrigger);
				
				log.info("Job scheduled");
			} else {
				scheduler.rescheduleJob(triggerKey, jobTrigger);
				
				log.info("Job rescheduled");
			}
		} catch (Exception e) {
			// Every failure, including an invalid cron expression, surfaces as SchedulerException.
			throw new SchedulerException(e.getMessage(), e);
		}
	}

	/**
	 * @see com.jalvilia.rapiddeploy.service.schedule.SchedulerService#cancel(com.jalvilia.rapiddeploy.domain.job.JobRequest)
	 */
	@Override
	public void cancel(JobRequest jobRequest) throws SchedulerException {

		if (log.isDebugEnabled()) {
			log.debug("cancel");
		}

		// ir al scheduler
		final Scheduler scheduler = getScheduler();

		// para verificar si ya existe tal job request en el scheduler
		final String triggerRef = formatJobRequestTrigger(jobRequest);

		final TriggerKey triggerKey = new TriggerKey(triggerRef,"Scheduled Jobs");

		// An unknown key is not an error. The job is not durable, so removing its only trigger
		// also removes the job.
		scheduler.unscheduleJob(triggerKey);
	}

	/**
	 * Obtiene el scheduler
	 *
	 * @return Scheduler
	 */
	private Scheduler getScheduler() {

		return quartzScheduler.getScheduler();
	}

	/**
	 * para obtener identificador de job request dentro del scheduler
	 *
	 * @param request
	 *            JobRequest
	 * @return String
	 */
	private String formatJobRequestTrigger(JobRequest request) {

		if (log.isDebugEnabled()) {
			log.debug("formatJobRequestTrigger");
		}

		// cancel and schedule both build the trigger key from this, so they must stay in step.
		return "JobReq-" + request.getId();

	}

	/**
	 * para obtener identificador de job request dentro del scheduler
	 *
	 * @param request
	 *            JobRequest
	 * @return String
	 */
	private String formatJobRequestName(JobRequest request) {

		if (log.isDebugEnabled()) {
			log.debug("formatJobRequestName");
		}

		return "JobReq" + request.getId();

	}
}
