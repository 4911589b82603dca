/*
 * Builds the figures behind deployment dashboards: success percentages, execution times, the
 * week's top deployer, activity rankings, per-status counts and hourly, daily or monthly series of
 * job counts, approvals and average run times. Each public method turns a start Calendar and an
 * optional ChartFilter into repository queries on job requests or event records, then shapes the
 * rows for display. A filter's project group names are resolved into project names through the
 * security repository, while its environment type names are passed straight through. The
 * time-series methods emit one bucket per period between the start and now, using zero where the
 * repository returned no row. They advance the caller's Calendar as they go, so that Calendar
 * should not be reused after a call.
 */
package com.jalvilia.rapiddeploy.service.report.impl;

import com.jalvilia.rapiddeploy.domain.filter.ChartFilter;
import com.jalvilia.rapiddeploy.domain.job.DeploymentJobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.security.xml.ProjectGroup;
import com.jalvilia.rapiddeploy.repository.JpaSelectHelper;
import com.jalvilia.rapiddeploy.repository.event.EventRecordRepository;
import com.jalvilia.rapiddeploy.repository.job.JobRequestRepository;
import com.jalvilia.rapiddeploy.repository.security.SecurityRepository;
import com.jalvilia.rapiddeploy.repository.security.UserDetailRepository;
import com.jalvilia.rapiddeploy.service.AbstractService;
import com.jalvilia.rapiddeploy.service.report.ChartService;
import com.jalvilia.rapiddeploy.utilities.date.DateHelper;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.text.SimpleDateFormat;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

import javax.swing.SortOrder;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Named("chartService")
public class ChartServiceImpl extends AbstractService implements ChartService {
	
	private static final Log log = LogFactory.getLog(ChartServiceImpl.class);

	/**
	 * Job request data backs most queries here; event records feed only the user activity ranking,
	 * user details supply the deployer's real name, and the security repository resolves project
	 * groups.
	 */
	@Inject private JobRequestRepository jobRequestRepository;
	@Inject private EventRecordRepository eventRecordRepository;
	@Inject private UserDetailRepository userDetailRepository;
	@Inject private SecurityRepository securityRepository;
	
	/**
	 * Returns the share of deployment jobs with status COMPLETED as a percentage from 0 to 100,
	 * counting only jobs that ended after cal when cal is given. Both counts share one helper, so
	 * the same date and filter clauses apply to each, and only the status on the criteria object
	 * differs. For example, 6 completed out of 8 gives 6 / 8.0 * 100 = 75.0. A null or zero total,
	 * or no completed jobs, yields 0.
	 */
	@Override
	public float getPercentageOfSuccessProjectJobs(final Calendar cal, final ChartFilter filter) {
		JpaSelectHelper helper = new JpaSelectHelper();
		StringBuilder whereCriteria = new StringBuilder();
		HashMap<String, Object> params = new HashMap<>();
		if (cal != null) {
			whereCriteria.append(" AND r.endDate > :endDate");
			params.put("endDate", cal.getTime());
		}
		addFilterWhereParams(filter, whereCriteria, params);
		// The where clause is attached only when it has parameters; every clause added here binds
		// at least one named parameter, so an empty map means an empty clause.
		if (!params.isEmpty()) {
			helper.setWhere(whereCriteria.toString());
			helper.setParameters(params);
		}
		
		final DeploymentJobRequest criteria = new DeploymentJobRequest();
		final Long total = jobRequestRepository.countByCriteria(criteria, helper);
		if (total != null && total > 0) {
			// Setting the status after the first count turns the same criteria into the
			// completed-only query.
			criteria.setStatus(JobStatus.COMPLETED);
			final Long success = jobRequestRepository.countByCriteria(criteria, helper);
			if (success != null && success > 0) {
				return success / (float) total * 100;
			}
		}
		return 0;
	}

    /**
     * Appends IN clauses for project names and environment type names to the where text, binding
     * each value to its own numbered parameter. With two resolved projects the text gains " AND
     * r.projectName IN (:projectName0,:projectName1)" and params gets projectName0 and
     * projectName1. A null or empty filter adds nothing, and when the project groups resolve to no
     * projects no project clause is added, so the query is then not limited by project.
     */
    private void addFilterWhereParams(final ChartFilter filter,
            final StringBuilder whereCriteria, final HashMap<String, Object> params) {
        if (filter != null && !filter.isEmpty()) {
            final List<String> projectNames = getProjectNames(filter);
            if (CollectionUtils.isNotEmpty(projectNames)) {
            	whereCriteria.append(" AND r.projectName IN (");
            	// Empty before the first value and a comma afterwards, so the list never starts
            	// with a comma.
            	String separator = StringUtils.EMPTY;
            	final String paramKey = "projectName";
            	for(int index = 0; index < projectNames.size(); index++) {
            		final String key = paramKey + index;
            		whereCriteria.append(separator).append(":").append(key);
            		params.put(key, projectNames.get(index));
            		separator = ",";
            	}
            	whereCriteria.append(")");
            }
            
            if (CollectionUtils.isNotEmpty(filter.getEnvTypeNames())) {
            	whereCriteria.append(" AND r.envTypeName IN (");
            	String separator = StringUtils.EMPTY;
            	final String paramKey = "envTypeName";
            	for(int index = 0; index < filter.getEnvTypeNames().size(); index++) {
            		final String key = paramKey + index;
            		whereCriteria.append(separator).append(":").append(key);
            		params.put(key, filter.getEnvTypeNames().get(index));
            		separator = ",";
            	}
            	whereCriteria.append(")");
            }
        }
    }
    
	/**
	 * Delegates to the repository for execution times of completed deployment jobs since cal; cal
	 * must be non-null because its time is read directly, while a null filter passes null project
	 * and environment lists.
	 */
	@Override
	public List<Entry<String, Double>> getSuccessProjectJobTimes(final Calendar cal, final ChartFilter filter) {
		return jobRequestRepository.queryExecutionTimes(DeploymentJobRequest.class, cal.getTime(), JobStatus.COMPLETED, filter != null ? getProjectNames(filter) : null, filter != null ? filter.getEnvTypeNames() : null);
	}

	/**
	 * Names the most active deployer of the week before now: the repository is asked for
	 * completed-job counts per user in descending order, and the first enabled user found gives
	 * "first last". If the list is empty, or no user is enabled or loadable, the result stays
	 * "Vacant".
	 */
	@Override
	public String getDeployerNameOfTheWeek(final ChartFilter filter) {
		final Calendar cal = Calendar.getInstance();
		cal.add(Calendar.WEEK_OF_YEAR, -1);
		final List<Entry<String, Long>> deployersActivity = jobRequestRepository.queryDeployersActivity(
				DeploymentJobRequest.class, cal.getTime(), JobStatus.COMPLETED, 
				filter != null ? getProjectNames(filter) : null, 
				filter != null ? filter.getEnvTypeNames() : null, SortOrder.DESCENDING);
		String deployerName = "Vacant";
    	if (CollectionUtils.isNotEmpty(deployersActivity)) {
    		for (Entry<String, Long> deployerActivity : deployersActivity) {
    			// Any exception while loading or reading a user is logged as a warning and the
    			// next user in the ranking is tried.
    			try {
    				final UserDetail userDetail = 
    						userDetailRepository.loadUserDetailByUsername(deployerActivity.getKey(), false);
    				if (userDetail.isEnabled()) {
    					// the real name of the week deployer is the user with the highest activity who is not disabled
	    				final StringBuilder sb = new StringBuilder();
	    				sb.append(userDetail.getFirstname()).append(" ").append(userDetail.getLastname());
	    				// StringUtils.abbreviate caps the name at 30 characters, so a 35-character
	    				// name becomes its first 27 characters plus "...".
	    				deployerName = StringUtils.abbreviate(sb.toString(), 30);
	    				break;
    				}
    			} catch (Exception e) {
    				// if a deployer cannot be loaded, skip it
    	    		log.warn(e.getMessage());
    	    	}
    		}
    	}
		
		return deployerName;	
	}

	/**
	 * Takes at most the first ten user activity entries since cal, in the order the event
	 * repository returns them; inserting each at index 0 reverses them, so entries A, B, C come
	 * back as C, B, A. The loop stops once the list holds ten entries. cal must be non-null.
	 */
	@Override
	public List<Entry<String, Long>> getTop10UsersActivity(final Calendar cal) {
		final List<Entry<String, Long>> allUsersActivity = eventRecordRepository.queryUserActivity(cal.getTime());
		final List<Entry<String, Long>> top10UsersActivity = new ArrayList<>(); 
		for (Entry<String, Long> userActivity : allUsersActivity) {
			top10UsersActivity.add(0, userActivity);
			if (top10UsersActivity.size() > 9) {
				break;
			}
		}
		return top10UsersActivity;
	}

	/**
	 * Returns one entry per status from JobStatus.getAllForPreviousJobs, in that order, keyed by
	 * the status display text. Counts come from a single grouped query limited by cal and the
	 * filter when given, and both may be null. A status with no row gets 0, so the chart always
	 * shows the same categories.
	 */
	@Override
	public List<Entry<String, Long>> getCountOfFinishedJobs(final Calendar cal, final ChartFilter filter) {
		final List<JobStatus> previousJobStatusList = Arrays.asList(JobStatus.getAllForPreviousJobs());
		final List<Entry<String, Long>> finishedStatusCountList = new ArrayList<>();
		final List<Entry<JobStatus, Long>> allStatusCount = jobRequestRepository.queryAllStatusCount(
				cal != null ? cal.getTime() : null, filter != null ? getProjectNames(filter) : null, filter != null ? filter.getEnvTypeNames() : null);
		
		// Keep the order of the previous job statuses, defaulting missing ones to zero
		for(final JobStatus status : previousJobStatusList) {
			boolean found = false;
			for(final Entry<JobStatus, Long> entry : allStatusCount) {
				if(status.equals(entry.getKey())) {
					finishedStatusCountList.add(new SimpleEntry<>(JobStatus.getDisplayText(entry.getKey()), entry.getValue()));
					found = true;
					break;
				}
			}
			if(!found) {
				finishedStatusCountList.add(new SimpleEntry<>(JobStatus.getDisplayText(status), 0l));
			}
		}
		return finishedStatusCountList;
	}
	
	/**
	 * Builds one bucket per hour starting at cal's hour, for as many hours as
	 * DateHelper.hoursDifference reports between cal and now. Each key is cal formatted as
	 * yyyy-MM-dd-HH and must match the repository's key text exactly, otherwise that bucket reads
	 * 0. With a difference of 3, the keys are cal's hour and the next two hours. Unlike the daily
	 * and monthly forms, cal is not advanced before the query.
	 */
	@Override
	public List<Entry<String, Long>> getHourlyCountOfProjectJobs(final Calendar cal, final ChartFilter filter) {
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH");
		final int hours = DateHelper.hoursDifference(cal.getTime(), new Date());
		final List<Entry<String, Long>> resultList = jobRequestRepository.queryCountByHour(
				DeploymentJobRequest.class, cal.getTime(), filter != null ? getProjectNames(filter) : null, filter != null ? filter.getEnvTypeNames() : null);
		final List<Entry<String, Long>> jobsCountList = new ArrayList<>();
		for (int i = 0; i < hours; i++) {
			final String key = sdf.format(cal.getTime());
			Long value = 0l;
			// Linear scan of the query rows for the matching key; rows whose key falls outside the
			// generated buckets never appear in the result.
			for (Entry<String, Long> entry : resultList) {
				if(entry.getKey().equals(key)) {
					value = entry.getValue();
					break;					
				}
			}
			jobsCountList.add(new SimpleEntry<>(key, value));
			// Advances the caller's Calendar, so after the call it points just past the last
			// bucket.
			cal.add(Calendar.HOUR_OF_DAY, 1);
		}
		return jobsCountList;		
	}

	/**
	 * Same bucketing by day, except cal moves one day forward before both the query and the loop,
	 * so the first bucket is the day after cal and the query starts from that moment. With a
	 * daysDifference of 3 the keys are cal plus 1, 2 and 3 days, formatted yyyy-MM-dd.
	 */
	@Override
	public List<Entry<String, Long>> getDailyCountOfProjectJobs(final Calendar cal, final ChartFilter filter) {
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		final int days = DateHelper.daysDifference(cal.getTime(), new Date());
		cal.add(Calendar.DAY_OF_YEAR, 1);
		final List<Entry<String, Long>> resultList = jobRequestRepository.queryCountByDate(
				DeploymentJobRequest.class, cal.getTime(), filter != null ? getProjectNames(filter) : null, filter != null ? filter.getEnvTypeNames() : null);
		final List<Entry<String, Long>> jobsCountList = new ArrayList<>();
		for (int i = 0; i < days; i++) {
			final String key = sdf.format(cal.getTime());
			Long value = 0l;
			for (Entry<String, Long> entry : resultList) {
				if(entry.getKey().equals(key)) {
					value = entry.getValue();
					break;					
				}
			}
			jobsCountList.add(new SimpleEntry<>(key, value));
			cal.add(Calendar.DAY_OF_YEAR, 1);
		}
		return jobsCountList;
	}
	
	/**
	 * Monthly variant: cal moves one month forward first, so buckets run from the month after cal
	 * for monthsDifference months, keyed yyyy-MM.
	 */
	@Override
	public List<Entry<String, Long>> getMonthlyCountOfProjectJobs(final Calendar cal, final ChartFilter filter) {
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
		final int months = DateHelper.monthsDifference(cal.getTime(), new Date());
		cal.add(Calendar.MONTH, 1);
		final List<Entry<String, Long>> resultList = jobRequestRepository.queryCountByMonth(
				DeploymentJobRequest.class, cal.getTime(), filter != null ? getProjectNames(filter) : null, filter != null ? filter.getEnvTypeNames() : null);
		final List<Entry<String, Long>> jobsCountList = new ArrayList<>();
		for (int i = 0; i < months; i++) {
			final String key = sdf.format(cal.getTime());
			Long value = 0l;
			for (Entry<String, Long> entry : resultList) {
				if(entry.getKey().equals(key)) {
					value = entry.getValue();
					break;					
				}
			}
			jobsCountList.add(new SimpleEntry<>(key, value));
			cal.add(Calendar.MONTH, 1);
		}
		return jobsCountList;
	}	
	
	/**
	 * Hourly average execution time of completed deployment jobs, bucketed like the hourly job
	 * count; an hour with no completed job reports 0.0 rather than being left out.
	 */
	@Override
	public List<Entry<String, Double>> getHourlyAverageTimeOfCompletedProjectJobs(final Calendar cal, final ChartFilter filter) {
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH");
		final int hours = DateHelper.hoursDifference(cal.getTime(), new Date());
		final List<Entry<String, Double>> resultList = jobRequestRepository.queryAverageExecutionTimeByHour(
				DeploymentJobRequest.class, cal.getTime(), JobStatus.COMPLETED, filter != null ? getProjectNames(filter) : null, filter != null ? filter.getEnvTypeNames() : null);
		final List<Entry<String, Double>> jobsAvgTimeList = new ArrayList<>();
		for (int i = 0; i < hours; i++) {
			final String key = sdf.format(cal.getTime());
			Double value = 0.0;
			for (Entry<String, Double> entry : resultList) {
				if(entry.getKey().equals(key)) {
					value = entry.getValue().doubleValue();
					break;					
				}
			}
			jobsAvgTimeList.add(new SimpleEntry<>(key, value));
			cal.add(Calendar.HOUR_OF_DAY, 1);
		}
		return jobsAvgTimeList;		
	}

	/**
	 * Daily averages, with cal shifted one day forward before the query so the first bucket is the
	 * day after cal; missing days report 0.0.
	 */
	@Override
	public List<Entry<String, Double>> getDailyAverageTimeOfCompletedProjectJobs(final Calendar cal, final ChartFilter filter) {
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		final int days = DateHelper.daysDifference(cal.getTime(), new Date());
		cal.add(Calendar.DAY_OF_YEAR, 1);
		final List<Entry<String, Double>> resultList = jobRequestRepository.queryAverageExecutionTimeByDate(
				DeploymentJobRequest.class, cal.getTime(), JobStatus.COMPLETED, filter != null ? getProjectNames(filter) : null, filter != null ? filter.getEnvTypeNames() : null);
		final List<Entry<String, Double>> jobsAvgTimeList = new ArrayList<>();
		for (int i = 0; i < days; i++) {
			final String key = sdf.format(cal.getTime());
			Double value = 0.0;
			for (Entry<String, Double> entry : resultList) {
				if(entry.getKey().equals(key)) {
					value = entry.getValue().doubleValue();
					break;					
				}
			}
			jobsAvgTimeList.add(new SimpleEntry<>(key, value));
			cal.add(Calendar.DAY_OF_YEAR, 1);
		}
		return jobsAvgTimeList;
	}

	/**
	 * Monthly averages starting one month after cal, keyed yyyy-MM; missing months report 0.0.
	 */
	@Override
	public List<Entry<String, Double>> getMonthlyAverageTimeOfCompletedProjectJobs(final Calendar cal, final ChartFilter filter) {
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
		final int months = DateHelper.monthsDifference(cal.getTime(), new Date());
		cal.add(Calendar.MONTH, 1);
		final List<Entry<String, Double>> resultList = jobRequestRepository.queryAverageExecutionTimeByMonth(
				DeploymentJobRequest.class, cal.getTime(), JobStatus.COMPLETED, filter != null ? getProjectNames(filter) : null, filter != null ? filter.getEnvTypeNames() : null);
		final List<Entry<String, Double>> jobsAvgTimeList = new ArrayList<>();
		for (int i = 0; i < months; i++) {
			final String key = sdf.format(cal.getTime());
			Double value = 0.0;
			for (Entry<String, Double> entry : resultList) {
				if(entry.getKey().equals(key)) {
					value = entry.getValue().doubleValue();
					break;					
				}
			}
			jobsAvgTimeList.add(new SimpleEntry<>(key, value));
			cal.add(Calendar.MONTH, 1);
		}
		return jobsAvgTimeList;
	}
	
	/**
	 * Ranks projects by completed jobs since cal; only the filter's environment type names are
	 * applied, not its project groups. The repository is asked for descending order and the first
	 * ten rows are each inserted at index 0, so the result runs from the tenth row back to the
	 * first, ending with the first row returned.
	 */
	@Override
	public List<Entry<String, Long>> getTop10ProjectActivity(final Calendar cal, final ChartFilter filter) {
		final List<Entry<String, Long>> allProjectsActivity = 
				jobRequestRepository.queryProjectActivity(cal.getTime(), JobStatus.COMPLETED, filter != null ? filter.getEnvTypeNames() : null, SortOrder.DESCENDING);
		final List<Entry<String, Long>> top10ProjectsActivity = new ArrayList<>(); 
		for (Entry<String, Long> userActivity : allProjectsActivity) {
			top10ProjectsActivity.add(0, userActivity);
			if (top10ProjectsActivity.size() > 9) {
				break;
			}
		}
		return top10ProjectsActivity;
	}

	/**
	 * Asks for ascending order and keeps the first ten rows in that order, so the first row
	 * returned stays first.
	 */
	@Override
	public List<Entry<String, Long>> getBottom10ProjectActivity(final Calendar cal, final ChartFilter filter) {
		final List<Entry<String, Long>> allProjectsActivity = 
				jobRequestRepository.queryProjectActivity(cal.getTime(), JobStatus.COMPLETED, filter != null ? filter.getEnvTypeNames() : null, SortOrder.ASCENDING);
		final List<Entry<String, Long>> bottom10ProjectsActivity = new ArrayList<>(); 
		for (Entry<String, Long> userActivity : allProjectsActivity) {
			bottom10ProjectsActivity.add(userActivity);
			if (bottom10ProjectsActivity.size() > 9) {
				break;
			}
		}
		return bottom10ProjectsActivity;
	}
	
	/**
	 * An empty user name makes getCountOfJobsByCriteria require a non-null authUserName, so this
	 * counts jobs since cal that have an authorising user, with no status set on the criteria.
	 */
	@Override
	public long getCountOfApprovedJobs(final Calendar cal, final ChartFilter filter) {
		final DeploymentJobRequest jobRequest = new DeploymentJobRequest();
		return getCountOfJobsByCriteria(cal, jobRequest, StringUtils.EMPTY, filter);
	}

	/**
	 * A null user name adds no authoriser condition, so only the REJECTED status, the request date
	 * and the filter narrow the count.
	 */
	@Override
	public long getCountOfRejectedJobs(final Calendar cal, final ChartFilter filter) {
		final DeploymentJobRequest jobRequest = new DeploymentJobRequest();
		jobRequest.setStatus(JobStatus.REJECTED);
		return getCountOfJobsByCriteria(cal, jobRequest, null, filter);
	}

	/**
	 * Counts job requests matching the criteria object plus where clauses for request date,
	 * authoriser and filter. userAuthName has three cases: null leaves the authoriser alone, a
	 * non-blank value becomes an exact match on the criteria, and a blank value clears it and
	 * instead requires any authoriser through an IS NOT NULL clause. A null count from the
	 * repository becomes 0.
	 */
	private long getCountOfJobsByCriteria(final Calendar cal, final JobRequest jobRequest, final String userAuthName, final ChartFilter filter) {
		final JpaSelectHelper helper = new JpaSelectHelper();
		final StringBuilder whereCriteria = new StringBuilder();
		final HashMap<String, Object> params = new HashMap<>();
		
		if (cal != null) {
			whereCriteria.append(" AND r.requestDate > :requestDate");
			params.put("requestDate", cal.getTime());
		}
		
		if (userAuthName != null) {
			if (StringUtils.isNotBlank(userAuthName)) {
				jobRequest.setAuthUserName(userAuthName);
			} else {
				jobRequest.setAuthUserName(null);
				whereCriteria.append(" AND r.authUserName IS NOT NULL");
			}
		}
		
		addFilterWhereParams(filter, whereCriteria, params);
		
		// Tested on the clause text rather than on params, because the IS NOT NULL clause binds no
		// parameter and would otherwise be dropped when it is the only condition.
		if (whereCriteria.length() > 0) {
			helper.setWhere(whereCriteria.toString());
			helper.setParameters(params);
		}
		
		Long count = jobRequestRepository.countByCriteria(jobRequest, helper);
		return (count != null ? count.longValue() : 0l);
	}
	
	/**
	 * Hourly count of approved jobs, bucketed from cal's hour like the hourly job count; it passes
	 * JobRequest.class where the job count methods pass DeploymentJobRequest.class.
	 */
	@Override
	public List<Entry<String, Long>> getHourlyApprovedCountOfJobs(final Calendar cal, final ChartFilter filter) {
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH");
		final int hours = DateHelper.hoursDifference(cal.getTime(), new Date());
		final List<Entry<String, Long>> resultList = jobRequestRepository.queryApprovedCountByHour(
				JobRequest.class, cal.getTime(), filter != null ? getProjectNames(filter) : null, filter != null ? filter.getEnvTypeNames() : null);
		final List<Entry<String, Long>> jobsCountList = new ArrayList<>();
		for (int i = 0; i < hours; i++) {
			final String key = sdf.format(cal.getTime());
			Long value = 0l;
			for (Entry<String, Long> entry : resultList) {
				if(entry.getKey().equals(key)) {
					value = entry.getValue();
					break;					
				}
			}
			jobsCountList.add(new SimpleEntry<>(key, value));
			cal.add(Calendar.HOUR_OF_DAY, 1);
		}
		return jobsCountList;		
	}

	/**
	 * Daily approved counts, starting the day after cal because cal is advanced one day before the
	 * query and the loop.
	 */
	@Override
	public List<Entry<String, Long>> getDailyApprovedCountOfJobs(final Calendar cal, final ChartFilter filter) {
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		final int days = DateHelper.daysDifference(cal.getTime(), new Date());
		cal.add(Calendar.DAY_OF_YEAR, 1);
		final List<Entry<String, Long>> resultList = jobRequestRepository.queryApprovedCountByDate(
				JobRequest.class, cal.getTime(), filter != null ? getProjectNames(filter) : null, filter != null ? filter.getEnvTypeNames() : null);
		final List<Entry<String, Long>> jobsCountList = new ArrayList<>();
		for (int i = 0; i < days; i++) {
			final String key = sdf.format(cal.getTime());
			Long value = 0l;
			for (Entry<String, Long> entry : resultList) {
				if(entry.getKey().equals(key)) {
					value = entry.getValue();
					break;					
				}
			}
			jobsCountList.add(new SimpleEntry<>(key, value));
			cal.add(Calendar.DAY_OF_YEAR, 1);
		}
		return jobsCountList;
	}
	
	/**
	 * Monthly approved counts from the month after cal, keyed yyyy-MM; months without a row read
	 * 0.
	 */
	@Override
	public List<Entry<String, Long>> getMonthlyApprovedCountOfJobs(final Calendar cal, final ChartFilter filter) {
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
		final int months = DateHelper.monthsDifference(cal.getTime(), new Date());
		cal.add(Calendar.MONTH, 1);
		final List<Entry<String, Long>> resultList = jobRequestRepository.queryApprovedCountByMonth(
				JobRequest.class, cal.getTime(), filter != null ? getProjectNames(filter) : null, filter != null ? filter.getEnvTypeNames() : null);
		final List<Entry<String, Long>> approvedJobsCountList = new ArrayList<>();
		for (int i = 0; i < months; i++) {
			final String key = sdf.format(cal.getTime());
			Long value = 0l;
			for (Entry<String, Long> entry : resultList) {
				if(entry.getKey().equals(key)) {
					value = entry.getValue();
					break;					
				}
			}
			approvedJobsCountList.add(new SimpleEntry<>(key, value));
			cal.add(Calendar.MONTH, 1);
		}
		return approvedJobsCountList;		
	}	
	
	/**
	 * Resolves each project group named in the filter through the security repository and merges
	 * their projects into a set, so a project listed in two groups appears once. A filter without
	 * group names gives an empty list, and the list order is whatever the HashSet yields.
	 */
	private List<String> getProjectNames(final ChartFilter filter) {
		final Set<String> projectNames = new HashSet<>();
		if (filter != null && CollectionUtils.isNotEmpty(filter.getProjectGroupNames())) {
			for (String projectGroupName : filter.getProjectGroupNames()) {
				ProjectGroup projectGroup = securityRepository.loadProjGroup(projectGroupName);
				if (CollectionUtils.isNotEmpty(projectGroup.getProjects())) {
					projectNames.addAll(projectGroup.getProjects());
				}
			}
		}
		return new ArrayList<>(projectNames);
	}

}
