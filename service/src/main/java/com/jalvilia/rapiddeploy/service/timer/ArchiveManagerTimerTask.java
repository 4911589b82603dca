/*
 * Purges old data on each process call: event records, job requests and snapshot records. Each
 * kind is cut at its own day count, read from event.records.purge.period,
 * deployment.requests.purge.period and snapshot.purge.period. Properties are read on every run, so
 * a changed period applies at the next run. The purges run in that fixed order, and an exception
 * in one stops the later ones.
 */
package com.jalvilia.rapiddeploy.service.timer;

import com.jalvilia.rapiddeploy.repository.event.EventRecordRepository;
import com.jalvilia.rapiddeploy.repository.job.JobRequestRepository;
import com.jalvilia.rapiddeploy.repository.snapshot.SnapshotRepository;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.jalvilia.rapiddeploy.utilities.config.PropertyUtils;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Named("archiveManagerTimerTask")
public class ArchiveManagerTimerTask extends JalviLiaTimerTask {

	private static final Log log = LogFactory.getLog(ArchiveManagerTimerTask.class);
	
	@Inject
	private EventRecordRepository eventRecordRepository;
	
	@Inject 
	private JobRequestRepository jobRequestRepository;

	@Inject
	private SnapshotRepository snapshotRepository;

	@Override
	public void process() {
		Date archiveDate = getArchiveDate(PropertyUtils.getInt("event.records.purge.period", PropertyCache.getProperties()));
		log.info("Purging events prior to: " + archiveDate.toString());
		eventRecordRepository.purgeEvents(archiveDate);
		
		archiveDate = getArchiveDate(PropertyUtils.getInt("deployment.requests.purge.period", PropertyCache.getProperties()));
		log.info("Purging jobs prior to: " + archiveDate.toString());
		jobRequestRepository.purgeRequests(archiveDate);

		//Delete Snapshot records
		archiveDate = getArchiveDate(PropertyUtils.getInt("snapshot.purge.period", PropertyCache.getProperties()));
		snapshotRepository.purgeSnapshots(archiveDate);

	}
	
	/**
	 * Subtracts the period from the current time. Example: days 30 gives the moment 30 days before
	 * now, at the same time of day. A period of 0 gives now, so everything older than the current
	 * moment is purged.
	 */
	private Date getArchiveDate(Integer days) {
		Calendar cal = Calendar.getInstance(); 
		// Negated so Calendar.add moves backwards; DAY_OF_MONTH rolls over month and year
		// boundaries.
		days = 0 - days;
		cal.add(Calendar.DAY_OF_MONTH, days);
		
		Date archiveDate = cal.getTime();
		if (log.isDebugEnabled()) {
			log.debug("Removing archive records older than: " + archiveDate + " (days: " + days + ")");
		}
		return archiveDate;
	}
}
