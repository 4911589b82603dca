/*
 * Declares the blackout operations: listing named entries and the dated periods they expand into,
 * saving and deleting entries with results reported as messages, and finding the period, if any,
 * that a moment or a job schedule falls into for a project and environment type.
 */
package com.jalvilia.rapiddeploy.service.blackout;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.job.JobCron;
import com.jalvilia.rapiddeploy.domain.plugin.RapidDeployService;
import com.jalvilia.rapiddeploy.domain.xml.blackout.BlackoutEntry;
import com.jalvilia.rapiddeploy.domain.xml.blackout.BlackoutPeriod;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Methods join a running transaction if there is one and otherwise run without one, and no
 * exception marks it for rollback.
 */
@Transactional(propagation = Propagation.SUPPORTS, noRollbackFor = Exception.class)
public interface BlackoutService extends RapidDeployService {

	public boolean validatebyName(String name);

	public Collection<BlackoutEntry> retrieveAllEntries();

	public Collection<BlackoutPeriod> retrieveAllPeriods(Date fromDate, Date toDate, boolean excludeDisabled);

	/**
	 * Saving alone requires a transaction and starts one when none is active.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public List<Message> saveEntry(String name, Date startDate, Date endDate, String recurrenceValue, Date recurrenceEndDate,
			String projectGroup, String envType, boolean enable);

	public List<Message> deleteEntry(String name);

	public BlackoutPeriod isBlackoutTime(Date date, String project, String envType );

	public BlackoutPeriod hasBlackoutConflic(JobCron jobCron, String project, String envType);
	
}
