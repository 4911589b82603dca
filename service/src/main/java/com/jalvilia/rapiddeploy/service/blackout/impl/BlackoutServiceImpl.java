/*
 * Manages blackout entries through a BlackoutEntryList that is loaded afresh on each call and
 * written back after each successful change. The query methods expand entries into sorted periods
 * over a date window. saveEntry first asks the job service whether the candidate entry clashes
 * with a scheduled job, and only then updates or adds it. Both public blackout checks funnel into
 * the private isBlackoutTime, which tests one date against one period and filters by project group
 * and environment type. Failures in save and delete come back as Message lists rather than thrown
 * exceptions.
 */
package com.jalvilia.rapiddeploy.service.blackout.impl;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.job.JobCron;
import com.jalvilia.rapiddeploy.domain.job.JobCronEvent;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.security.xml.ProjectGroup;
import com.jalvilia.rapiddeploy.domain.xml.blackout.BlackoutEntry;
import com.jalvilia.rapiddeploy.domain.xml.blackout.BlackoutEntryList;
import com.jalvilia.rapiddeploy.domain.xml.blackout.BlackoutPeriod;
import com.jalvilia.rapiddeploy.service.AbstractService;
import com.jalvilia.rapiddeploy.service.blackout.BlackoutService;
import com.jalvilia.rapiddeploy.service.job.JobService;
import com.jalvilia.rapiddeploy.service.security.SecurityService;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Named("blackoutService")
public class BlackoutServiceImpl extends AbstractService implements BlackoutService {

	private static final Log log = LogFactory.getLog(BlackoutServiceImpl.class);

	@Inject
	private SecurityService securityService;
	
	@Inject
	private JobService jobService;

	@Override
	public boolean validatebyName(String name) {
		// True when the freshly loaded list holds an entry under this name.
		return getBlackoutEntryList().getBlackoutEntry(name) != null;
	}

	@Override
	public Collection<BlackoutEntry> retrieveAllEntries() {
		// Copying into a TreeSet sorts by BlackoutEntry's natural order and keeps one of any
		// entries that compare equal.
		return new TreeSet<BlackoutEntry>(getBlackoutEntryList().getBlackoutEntries());
	}

	@Override
	public Collection<BlackoutPeriod> retrieveAllPeriods(Date fromDate, Date toDate, boolean excludeDisabled) {
		// The TreeSet sorts the periods and drops any that compare equal to one already added.
		Collection<BlackoutPeriod> periods = new TreeSet<BlackoutPeriod>();
		for (BlackoutEntry entry : getBlackoutEntryList().getBlackoutEntries()) {
			// The blackout check passes true here, so disabled entries never block a date there.
			if (excludeDisabled && !entry.isEnabled()) {
				continue;
			}
			periods.addAll(entry.getBlackoutPeriods(fromDate, toDate));
		}

		return periods;
	}

	@Override
	public List<Message> saveEntry(String name, Date startDate, Date endDate, String recurrenceValue, Date recurrenceEndDate,
			String projectGroup, String envType, boolean enabled) {

		List<Message> msgs = new ArrayList<Message>();
		try {

			//Before add/update Entry make sure that does not have any conflic with the Scheduled Jobs
			JobRequest jobRequest = jobService.hasScheduledJobConflict( new BlackoutEntry(name, startDate, endDate, recurrenceValue, recurrenceEndDate, projectGroup, envType, enabled) );
			// A non-null request is a conflicting scheduled job, so nothing is saved and the error
			// names its id, its start and its recurrence summary.
			if( jobRequest != null ){
				JobCron jobCron = new JobCron(jobRequest);
				msgs.add(new Message( Severity.ERROR, "Save Blackout Entry", "ERROR, Entry has conflic with Scheduled Job #["+jobRequest.getId()+"], Starts On: " + jobRequest.getScheduledDateAsString() + ", Repeats: " + jobCron.getCronSummary() ));
				return msgs;				
			}
			
			
			// The list is loaded only after the conflict check passes, so a conflict never touches
			// the file.
			BlackoutEntryList entryList = getBlackoutEntryList();
			if (entryList.getBlackoutEntry(name) != null) {

				// Found the Entry, let's update it
				// --------------------------------
				if (!entryList.update(name, startDate, endDate, recurrenceValue, recurrenceEndDate, projectGroup,
						envType, enabled)) {
					// Reached when update reports false even though the name was just found.
					msgs.add(new Message( Severity.ERROR, "Update Blackout Entry", "ERROR: Entry not found!." ));
					return msgs;
				}

			} else {

				// Creating new Entry
				// ------------------
				BlackoutEntry newEntry = entryList.add(	name, startDate, endDate, recurrenceValue, recurrenceEndDate, projectGroup, envType, enabled);
				// add returns null for a name already in use, and nothing is written.
				if( newEntry == null ){
					msgs.add( new Message( Severity.ERROR, "Create Blackout Entry", "ERROR: Name already exist!."));					
					return msgs;
				}

			}
			// Persisting happens only after a successful update or add, so every early return
			// above leaves the file as it was.
			entryList.writeFile();
			msgs.add(new Message( Severity.INFO, "Save Blackout Entry", "INFO: Entry [" + name + "] was successfully saved."));

		} catch (Exception e) {
			// Any exception, including one from writeFile, becomes an ERROR message that carries
			// the exception.
			msgs.add(new Message( Severity.ERROR, "Save Blackout Entry", "ERROR: " + e.getMessage(), e));
		}
		return msgs;
	}

	@Override
	public List<Message> deleteEntry(String name) {
		
		List<Message> msgs = new ArrayList<Message>();
		try{
			BlackoutEntryList entryList = getBlackoutEntryList();
			// The file is rewritten only when an entry was actually removed; an unknown name
			// yields an ERROR and leaves the file unchanged.
			if( entryList.remove(name) ){
				entryList.writeFile();
				msgs.add(new Message( Severity.INFO, "Delete Blackout Entry", "INFO: Entry [" + name + "] was successfully deleted."));
			} else{
				msgs.add(new Message( Severity.ERROR, "Delete Blackout Entry", "ERROR: Entry could not be deleted!."));
			}
		} catch (Exception e) {
			msgs.add(new Message( Severity.ERROR, "Delete Blackout Entry", "ERROR: " + e.getMessage(), e));
		}
		return msgs;
	}

	private BlackoutEntryList getBlackoutEntryList() {
		try {
			return BlackoutEntryList.load();
		} catch (Exception e) {
			// A fresh empty list supplies the default file path for recovery when load fails.
			BlackoutEntryList blackoutEntryList = new BlackoutEntryList();
			File blackoutFile = new File(blackoutEntryList.getFilePath());
			if(blackoutFile.exists()) {
				// Should exist but fails to load due to an exception:
				log.error(e.getMessage(), e);
				// A file that exists but cannot be loaded is moved aside under a timestamped
				// .ERROR_ name so an empty list can replace it, and if the rename fails the load
				// error is rethrown as IllegalStateException.
				if (!blackoutFile.renameTo(new File(blackoutFile.getPath() + ".ERROR_" + System.currentTimeMillis()))) {
					throw new IllegalStateException(e.getMessage(), e);
				}
			} else if (log.isInfoEnabled()) {
				// No file yet: create an empty one so we can now load the empty version.
				log.info("No blackout file at [" + blackoutFile.getAbsolutePath() + "] yet; creating an empty blackout list.");
			}
			// Writes the empty list and loads it again, so the caller always receives a loaded
			// list; a failure here propagates.
			blackoutEntryList.writeFile();
			return BlackoutEntryList.load();
		}
	}

	@Override
	public BlackoutPeriod isBlackoutTime(Date date, String projectName, String envTypeName) {

		// Only retrieve periods from one month before to one month after the date
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Calendar clamps to month length, so 31 March becomes 28 February in a non-leap year.
		cal.add(Calendar.MONTH, -1);
		Date fromDate = cal.getTime();
		// The window ends two months after the shifted date, so in that example it runs from 28
		// February to 28 April.
		cal.add(Calendar.MONTH, 2);
		Date toDate = cal.getTime();

		Collection<BlackoutPeriod> periods = retrieveAllPeriods( fromDate, toDate, true );
		// Project groups are fetched once and reused for every period checked.
		List<ProjectGroup> allProjectGroups = securityService.findAllProjectGroups(true);
		// Periods are tested in sorted order and the first one containing the date is returned.
		for( BlackoutPeriod period : periods ){			
			if( this.isBlackoutTime(date, projectName, envTypeName, period, allProjectGroups) ){
				return period;
			}
		}
		
		return null;
	}

	@Override
	public BlackoutPeriod hasBlackoutConflic(JobCron jobCron, String projectName, String envTypeName) {

		// Just one year after now
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.YEAR, 1);
		Date oneYearsFromNow = cal.getTime();


		// The job's own end date bounds the search, and a job with no end date is checked only up
		// to one year from now.
		Date toDate = jobCron.getEndsOnDate() != null? jobCron.getEndsOnDate() : oneYearsFromNow;
		
		List<ProjectGroup> allProjectGroups = securityService.findAllProjectGroups(true);
		for (BlackoutEntry blackoutEntry : getBlackoutEntryList().getBlackoutEntries() ) {
			
			//ignore if Blackout Entry end recurrence on date is before Job start date
			if( blackoutEntry.getRecurrenceEndDate() != null && blackoutEntry.getRecurrenceEndDate().before(jobCron.getStartsOnDate()) ){
				continue;
			}
			
			// Each period up to toDate is tested against each job event up to toDate, and only an
			// event's start date is compared, so the first period holding any event start wins.
			for (BlackoutPeriod period : blackoutEntry.getBlackoutPeriods(toDate) ) {
				for ( JobCronEvent jobCronEvent: jobCron.getEvents(toDate, 30, 12) ) {
					
					if( this.isBlackoutTime( jobCronEvent.getStartDate(), projectName, envTypeName, period, allProjectGroups ) ){
						return period;
					}
				}
			}
		}
		return null;
	}

	private boolean isBlackoutTime(Date date, String projectName, String envTypeName, BlackoutPeriod period, List<ProjectGroup> allProjectGroups ){
		
		// Both bounds are inclusive, so a date equal to the period's start or end counts as inside
		// it.
		if( date.before(period.getStartDate()) || date.after(period.getEndDate()) ){
			return false;
		}
		
		// A blank or "-" project, or a period without a project group, matches any project.
		boolean projectGroupOk = StringUtils.isBlank(projectName) || projectName.equals("-") || StringUtils.isBlank(period.getProjectGroup());
		if( !projectGroupOk ){
			// The period's group is looked up by name; if no group has that name, the project does
			// not match.
			for( ProjectGroup projectGroup : allProjectGroups ){
				if( projectGroup.getName().equals(period.getProjectGroup()) ){
					projectGroupOk = projectGroup.getProjects().contains(projectName);
					break;
				}
			}			
		}
		
		// The environment type follows the same wildcard rules and otherwise needs a
		// case-sensitive exact match.
		boolean envTypeOk = StringUtils.isBlank(envTypeName)  || envTypeName.equals("-") || StringUtils.isBlank(period.getEnvType());
		if( !envTypeOk ){	
			envTypeOk = Strings.CS.equals(envTypeName, period.getEnvType());
		}
		// A date is blacked out only when both the project and the environment type match.
		if( projectGroupOk && envTypeOk ){
			return true;
		}
				
		
		return false;
	}
	
	
}
