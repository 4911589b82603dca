package com.jalvilia.rapiddeploy.repository.job;

import java.text.SimpleDateFormat;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.SortOrder;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.persistence.TypedQuery;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.transaction.annotation.Transactional;

import com.jalvilia.rapiddeploy.domain.deploy.pojo.ProjectDeploymentStatus;
import com.jalvilia.rapiddeploy.domain.event.EventRecord;
import com.jalvilia.rapiddeploy.domain.job.DeploymentJobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.repository.JpaBase;
import com.jalvilia.rapiddeploy.repository.JpaSelectHelper;
import com.jalvilia.rapiddeploy.repository.event.EventRecordRepository;

/**
 * The job requests of every kind (one table), their queues, histories and the figures of the charts. Queries name
 * the request with the alias {@code r}; a target is a deployment's server display name, host, installation and
 * configuration.
 */
@Named("jobRequestRepository")
@Transactional(noRollbackFor = EmptyResultDataAccessException.class)
public class JobRequestRepository extends JpaBase<JobRequest> {

    /**
     * Zero-padded, largest unit first, so string order is time order. countByPeriod's TreeMap
     * relies on this.
     */
    private static final String HOUR_FORMAT = "yyyy-MM-dd-HH";
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String MONTH_FORMAT = "yyyy-MM";

    @Inject
    private EventRecordRepository eventRecordRepository;

    public JobRequestRepository() {
        super(JobRequest.class);
    }

    /**
     * Stores a new request, recording an audit event when asked.
     */
    public void insert(JobRequest request, boolean audit) {
        // Both writes run in this class's transaction, and the event describes the request as
        // stored.
        insert(request);
        if (audit) {
            eventRecordRepository.insertEventRecord(request.getUserName(), request, EventRecord.Type.CREATE,
                    EventRecord.Status.COMPLETED);
        }
    }

    /**
     * Stores the state of a request, recording an audit event when asked.
     */
    public JobRequest save(JobRequest request, boolean audit) {
        // The event describes the instance save returns, not the argument.
        JobRequest saved = save(request);
        if (audit) {
            eventRecordRepository.insertEventRecord(saved.getUserName(), saved, EventRecord.Type.UPDATE,
                    EventRecord.Status.COMPLETED);
        }
        return saved;
    }

    /**
     * @throws EmptyResultDataAccessException when there is no such request
     */
    public JobStatus findJobStatus(Integer id) {
        // Loads only the status column, not the whole request.
        return single(entityManager.createQuery("select r.status from JobRequest r where r.id = :id", JobStatus.class)
                .setParameter("id", id));
    }

    /**
     * Pass at least one status. The statuses are bound as a single IN list.
     */
    public List<JobRequest> findAllByStatus(JobStatus... statuses) {
        return entityManager.createQuery("select r from JobRequest r where r.status in :statuses order by r.id",
                JobRequest.class).setParameter("statuses", Arrays.asList(statuses)).getResultList();
    }

    /**
     * @return the requests waiting for their scheduled date (approved or not yet)
     */
    public List<JobRequest> findAllScheduledJobs() {
        // Both the approved scheduled state and the one still waiting for approval.
        return findAllByStatus(JobStatus.SCHEDULED, JobStatus.REQUESTED_SCHEDULED);
    }

    /**
     * @return the requests started by (batched behind) that parent request
     */
    public List<JobRequest> findParentJobs(Integer parentJobId) {
        return entityManager.createQuery("select r from JobRequest r where r.parentJobId = :parent order by r.id",
                JobRequest.class).setParameter("parent", parentJobId).getResultList();
    }

    /**
     * @return the deployments in those states, of the target parts given (null: any)
     */
    public List<JobRequest> findAllDeploymentsByStatus(String projectName, String serverDisplayName, String serverHostName,
            String environmentName, String applicationName, JobStatus... statuses) {
        // A DeploymentJobRequest is used as criteria so the query runs on the deployment entity
        // and can use its target fields. Null fields add no condition.
        DeploymentJobRequest criteria = new DeploymentJobRequest();
        criteria.setProjectName(projectName);
        criteria.setServerDisplayName(serverDisplayName);
        criteria.setServerHostName(serverHostName);
        criteria.setEnvironmentName(environmentName);
        criteria.setApplicationName(applicationName);
        JpaSelectHelper helper = new JpaSelectHelper();
        // The fragment starts with " and" because criteriaWhere always opens with "where 1 = 1".
        // The criteria's status stays unset, so only this IN filters on state.
        helper.setWhere(" and r.status in :statuses");
        helper.getParameters().put("statuses", Arrays.asList(statuses));
        return listByCriteria(criteria, helper, " order by r.id");
    }

    /**
     * @return the ids of the completed deployments of the project to the target (server.installation.configuration),
     *         the latest finished first when descending
     */
    public List<Integer> querySuccessfulDeployedJobIds(String projectName, String targetName, SortOrder sortOrder) {
        // Nulls first ascending and nulls last descending: a completed deployment without an end
        // date sorts as the oldest either way. Ties on end date fall back to id in the same
        // direction.
        String order = sortOrder == SortOrder.ASCENDING ? " asc nulls first" : " desc nulls last";
        // The target is matched as display name, installation and configuration joined by dots,
        // e.g. "web1.prod.shop".
        return entityManager.createQuery("select r.id from DeploymentJobRequest r where r.projectName = :project"
                + " and r.status = :status and concat(r.serverDisplayName, '.', r.environmentName, '.', r.applicationName) = :target"
                + " order by r.endDate" + order + ", r.id" + (sortOrder == SortOrder.ASCENDING ? " asc" : " desc"), Integer.class)
                .setParameter("project", projectName).setParameter("status", JobStatus.COMPLETED)
                .setParameter("target", targetName).getResultList();
    }

    /**
     * @return for each target of the project, its latest deployment in that state
     */
    public List<JobRequest> listLatestDeployedTargetJobsByProject(String projectName, JobStatus status) {
        DeploymentJobRequest criteria = new DeploymentJobRequest();
        criteria.setProjectName(projectName);
        criteria.setStatus(status);
        // Newest end first, because latestByTarget keeps the first request it sees per target. A
        // null project name means every project.
        return latestByTarget(listByCriteria(criteria, new JpaSelectHelper(), " order by r.endDate desc nulls last, r.id desc"));
    }

    /**
     * @return for each target of each project, its latest deployment in that state
     */
    public List<JobRequest> listAllLatestDeployedTargetJobs(JobStatus status) {
        return listLatestDeployedTargetJobsByProject(null, status);
    }

    /**
     * @return for each target of the deployments matching the criteria, the project, version, status and date of the
     *         latest one
     */
    public List<ProjectDeploymentStatus> getStatusByProject(DeploymentJobRequest criteria) {
        List<ProjectDeploymentStatus> statuses = new ArrayList<>();
        // Here "latest" means highest id, not latest end. The criteria must be a
        // DeploymentJobRequest, because the query takes its entity from the criteria's class and
        // each row is cast to that.
        for (JobRequest request : latestByTarget(listByCriteria(criteria, new JpaSelectHelper(), " order by r.id desc"))) {
            DeploymentJobRequest deployment = (DeploymentJobRequest) request;
            // The date falls back from end to start to request date, so a job that has not
            // finished still shows a date.
            Date date = deployment.getEndDate() != null ? deployment.getEndDate()
                    : deployment.getStartDate() != null ? deployment.getStartDate() : deployment.getRequestDate();
            statuses.add(new ProjectDeploymentStatus(deployment.getProjectName(), deployment.getNodeName(),
                    deployment.getEnvironmentName(), deployment.getApplicationName(), deployment.getVersion(),
                    deployment.getStatus(), date));
        }
        return statuses;
    }

    /**
     * @return the requests of the criteria's kind matching its fields that are set, and the helper's where, latest
     *         first, at most the helper's max results
     */
    public List<JobRequest> listByCriteria(JobRequest criteria, JpaSelectHelper helper) {
        // Default order: newest id first.
        return listByCriteria(criteria, helper, " order by r.id desc");
    }

    /**
     * @return how many requests of the criteria's kind match its fields that are set, and the helper's where
     */
    public Long countByCriteria(JobRequest criteria, JpaSelectHelper helper) {
        Map<String, Object> parameters = new HashMap<>();
        String where = criteriaWhere(criteria, helper, parameters);
        // The entity comes from the criteria's class, so a subclass criteria counts only that
        // kind. Values go in as parameters, never as text.
        TypedQuery<Long> query = entityManager.createQuery("select count(r) from " + entityName(criteria.getClass())
                + " r" + where, Long.class);
        bind(query, parameters);
        return query.getSingleResult();
    }

    /**
     * Deletes the finished requests made before that date.
     *
     * @return the number of requests deleted
     */
    public int purgeRequests(Date date) {
        // Only finished states (getAllForPreviousJobs) are removed, and only those strictly before
        // the date. The bulk delete bypasses the persistence context.
        return entityManager.createQuery("delete from JobRequest r where r.requestDate < :date and r.status in :finished")
                .setParameter("date", date).setParameter("finished", Arrays.asList(JobStatus.getAllForPreviousJobs()))
                .executeUpdate();
    }

    /**
     * @return the longest ("Max"), shortest ("Min") and average ("Avg") run, in seconds, of the requests of that kind
     *         and state finished since the date (0 when none)
     */
    public List<Entry<String, Double>> queryExecutionTimes(Class<? extends JobRequest> type, Date since, JobStatus status,
            List<String> projectNames, List<String> envTypeNames) {
        // Max and min start at 0 and are replaced by the first run (count == 0). With no runs, all
        // three results stay 0.
        double max = 0;
        double min = 0;
        double total = 0;
        int count = 0;
        // Only runs with both dates count. The date filter applies to the end date.
        for (Object[] row : query("select r.startDate, r.endDate", type, "endDate", since, status, projectNames,
                envTypeNames, " and r.startDate is not null and r.endDate is not null", Object[].class).getResultList()) {
            double seconds = seconds(row);
            // Runs of 30, 10 and 50 s give Max 50, Min 10 and Avg 30.
            max = count == 0 ? seconds : Math.max(max, seconds);
            min = count == 0 ? seconds : Math.min(min, seconds);
            total += seconds;
            count++;
        }
        List<Entry<String, Double>> times = new ArrayList<>();
        times.add(new SimpleEntry<>("Max", max));
        times.add(new SimpleEntry<>("Min", min));
        times.add(new SimpleEntry<>("Avg", count > 0 ? total / count : 0d));
        return times;
    }

    /**
     * @return the number of requests of that kind and state each user made since the date, in that order of number
     */
    public List<Entry<String, Long>> queryDeployersActivity(Class<? extends JobRequest> type, Date since, JobStatus status,
            List<String> projectNames, List<String> envTypeNames, SortOrder sortOrder) {
        // The field is put into the JPQL text, so it must be a path on alias r. Rows where it is
        // null are left out.
        return countsBy("r.userName", type, since, status, projectNames, envTypeNames, sortOrder);
    }

    /**
     * @return the number of requests of each project in that state since the date, in that order of number
     */
    public List<Entry<String, Long>> queryProjectActivity(Date since, JobStatus status, List<String> envTypeNames,
            SortOrder sortOrder) {
        // Project names are not filtered, because this groups by project.
        return countsBy("r.projectName", JobRequest.class, since, status, null, envTypeNames, sortOrder);
    }

    /**
     * @return the number of requests in each state, made since the date (null: ever)
     */
    public List<Entry<JobStatus, Long>> queryAllStatusCount(Date since, List<String> projectNames, List<String> envTypeNames) {
        List<Entry<JobStatus, Long>> counts = new ArrayList<>();
        // Filters on the request date and not on state. Group by has no order, so the order of
        // states is whatever the database returns.
        for (Object[] row : query("select r.status, count(r)", JobRequest.class, "requestDate", since, null, projectNames,
                envTypeNames, " group by r.status", Object[].class).getResultList()) {
            counts.add(new SimpleEntry<>((JobStatus) row[0], (Long) row[1]));
        }
        return counts;
    }

    /** Requests of that kind made since the date, by hour (yyyy-MM-dd-HH) of request. */
    public List<Entry<String, Long>> queryCountByHour(Class<? extends JobRequest> type, Date since, List<String> projectNames,
            List<String> envTypeNames) {
        // An empty extra adds no condition beyond the request date being set.
        return countByPeriod(HOUR_FORMAT, "requestDate", type, since, projectNames, envTypeNames, "");
    }

    /** Requests of that kind made since the date, by day (yyyy-MM-dd) of request. */
    public List<Entry<String, Long>> queryCountByDate(Class<? extends JobRequest> type, Date since, List<String> projectNames,
            List<String> envTypeNames) {
        return countByPeriod(DATE_FORMAT, "requestDate", type, since, projectNames, envTypeNames, "");
    }

    /** Requests of that kind made since the date, by month (yyyy-MM) of request. */
    public List<Entry<String, Long>> queryCountByMonth(Class<? extends JobRequest> type, Date since, List<String> projectNames,
            List<String> envTypeNames) {
        return countByPeriod(MONTH_FORMAT, "requestDate", type, since, projectNames, envTypeNames, "");
    }

    /** Requests of that kind approved since the date, by hour (yyyy-MM-dd-HH) of approval. */
    public List<Entry<String, Long>> queryApprovedCountByHour(Class<? extends JobRequest> type, Date since,
            List<String> projectNames, List<String> envTypeNames) {
        // A request counts as approved when authUserName is set. It is dated by authDate.
        return countByPeriod(HOUR_FORMAT, "authDate", type, since, projectNames, envTypeNames, " and r.authUserName is not null");
    }

    /** Requests of that kind approved since the date, by day (yyyy-MM-dd) of approval. */
    public List<Entry<String, Long>> queryApprovedCountByDate(Class<? extends JobRequest> type, Date since,
            List<String> projectNames, List<String> envTypeNames) {
        return countByPeriod(DATE_FORMAT, "authDate", type, since, projectNames, envTypeNames, " and r.authUserName is not null");
    }

    /** Requests of that kind approved since the date, by month (yyyy-MM) of approval. */
    public List<Entry<String, Long>> queryApprovedCountByMonth(Class<? extends JobRequest> type, Date since,
            List<String> projectNames, List<String> envTypeNames) {
        return countByPeriod(MONTH_FORMAT, "authDate", type, since, projectNames, envTypeNames, " and r.authUserName is not null");
    }

    /** Average run (seconds) of the requests of that kind and state finished since the date, by hour of end. */
    public List<Entry<String, Double>> queryAverageExecutionTimeByHour(Class<? extends JobRequest> type, Date since,
            JobStatus status, List<String> projectNames, List<String> envTypeNames) {
        return averageByPeriod(HOUR_FORMAT, type, since, status, projectNames, envTypeNames);
    }

    /** Average run (seconds) of the requests of that kind and state finished since the date, by day of end. */
    public List<Entry<String, Double>> queryAverageExecutionTimeByDate(Class<? extends JobRequest> type, Date since,
            JobStatus status, List<String> projectNames, List<String> envTypeNames) {
        return averageByPeriod(DATE_FORMAT, type, since, status, projectNames, envTypeNames);
    }

    /** Average run (seconds) of the requests of that kind and state finished since the date, by month of end. */
    public List<Entry<String, Double>> queryAverageExecutionTimeByMonth(Class<? extends JobRequest> type, Date since,
            JobStatus status, List<String> projectNames, List<String> envTypeNames) {
        return averageByPeriod(MONTH_FORMAT, type, since, status, projectNames, envTypeNames);
    }

    /**
     * The helper must not be null here. A max of 0 or less means no limit.
     */
    private List<JobRequest> listByCriteria(JobRequest criteria, JpaSelectHelper helper, String order) {
        Map<String, Object> parameters = new HashMap<>();
        String where = criteriaWhere(criteria, helper, parameters);
        TypedQuery<JobRequest> query = entityManager.createQuery("select r from " + entityName(criteria.getClass())
                + " r" + where + order, JobRequest.class);
        bind(query, parameters);
        if (helper.getMaxResults() > 0) {
            query.setMaxResults(helper.getMaxResults());
        }
        return query.getResultList();
    }

    /**
     * The conditions on the criteria's fields that are set, then the helper's where fragment.
     */
    private static String criteriaWhere(JobRequest criteria, JpaSelectHelper helper, Map<String, Object> parameters) {
        // "1 = 1" lets every condition, including the helper's, start with " and".
        StringBuilder where = new StringBuilder(" where 1 = 1");
        equal(where, parameters, "status", criteria.getStatus());
        equal(where, parameters, "userName", criteria.getUserName());
        equal(where, parameters, "authUserName", criteria.getAuthUserName());
        equal(where, parameters, "projectName", criteria.getProjectName());
        equal(where, parameters, "envTypeName", criteria.getEnvTypeName());
        equal(where, parameters, "version", criteria.getVersion());
        equal(where, parameters, "parentJobId", criteria.getParentJobId());
        // Target fields are compared only when the criteria is a deployment.
        if (criteria instanceof DeploymentJobRequest) {
            DeploymentJobRequest deployment = (DeploymentJobRequest) criteria;
            equal(where, parameters, "serverDisplayName", deployment.getServerDisplayName());
            equal(where, parameters, "serverHostName", deployment.getServerHostName());
            equal(where, parameters, "environmentName", deployment.getEnvironmentName());
            equal(where, parameters, "applicationName", deployment.getApplicationName());
        }
        if (helper != null) {
            // Helper parameters are added last, so one with the same name as a criteria field
            // replaces that value.
            appendWhere(where, helper.getWhere());
            parameters.putAll(helper.getParameters());
        }
        return where.toString();
    }

    /**
     * The field name is both the path and the parameter name. A null value adds no condition, so
     * null cannot be searched for.
     */
    private static void equal(StringBuilder where, Map<String, Object> parameters, String field, Object value) {
        if (value != null) {
            where.append(" and r.").append(field).append(" = :").append(field);
            parameters.put(field, value);
        }
    }

    /**
     * Keeps the first request of each target (project, server, host, installation, configuration).
     */
    private static List<JobRequest> latestByTarget(List<JobRequest> requests) {
        // The key joins project, node, installation and configuration with "|", and null parts
        // become "null". The first request seen wins, so the caller's order decides which request
        // is kept.
        Set<String> targets = new HashSet<>();
        List<JobRequest> latest = new ArrayList<>();
        for (JobRequest request : requests) {
            if (targets.add(JobRequest.getProjectName(request) + "|" + JobRequest.getNodeName(request) + "|"
                    + JobRequest.getEnvironmentName(request) + "|" + JobRequest.getApplicationName(request))) {
                latest.add(request);
            }
        }
        return latest;
    }

    private List<Entry<String, Long>> countsBy(String field, Class<? extends JobRequest> type, Date since, JobStatus status,
            List<String> projectNames, List<String> envTypeNames, SortOrder sortOrder) {
        // Anything but ASCENDING sorts descending, including null. Equal counts are ordered by the
        // field value.
        String direction = sortOrder == SortOrder.ASCENDING ? " asc" : " desc";
        List<Entry<String, Long>> counts = new ArrayList<>();
        for (Object[] row : query("select " + field + ", count(r)", type, "requestDate", since, status, projectNames,
                envTypeNames, " and " + field + " is not null group by " + field + " order by count(r)" + direction + ", " + field,
                Object[].class).getResultList()) {
            counts.add(new SimpleEntry<>((String) row[0], (Long) row[1]));
        }
        return counts;
    }

    private List<Entry<String, Long>> countByPeriod(String format, String dateField, Class<? extends JobRequest> type,
            Date since, List<String> projectNames, List<String> envTypeNames, String extra) {
        // A new SimpleDateFormat per call, because it is not thread-safe. Periods follow the JVM's
        // default time zone.
        SimpleDateFormat periodFormat = new SimpleDateFormat(format);
        // Keys sort chronologically (see the formats). Only periods with at least one request
        // appear, so empty hours are absent, not 0.
        Map<String, Long> counts = new TreeMap<>();
        for (Date date : query("select r." + dateField, type, dateField, since, null, projectNames, envTypeNames,
                extra + " and r." + dateField + " is not null", Date.class).getResultList()) {
            // Three requests in the same hour give that hour's key the value 3.
            counts.merge(periodFormat.format(date), 1L, Long::sum);
        }
        return new ArrayList<>(counts.entrySet());
    }

    private List<Entry<String, Double>> averageByPeriod(String format, Class<? extends JobRequest> type, Date since,
            JobStatus status, List<String> projectNames, List<String> envTypeNames) {
        SimpleDateFormat periodFormat = new SimpleDateFormat(format);
        // Insertion order is chronological because the rows are ordered by end date. sum[0] holds
        // total seconds and sum[1] the count. Runs of 20 s and 40 s on one day average 30.
        Map<String, double[]> sums = new LinkedHashMap<>();
        for (Object[] row : query("select r.startDate, r.endDate", type, "endDate", since, status, projectNames, envTypeNames,
                " and r.startDate is not null and r.endDate is not null order by r.endDate", Object[].class).getResultList()) {
            // Each run is bucketed by its end date.
            double[] sum = sums.computeIfAbsent(periodFormat.format((Date) row[1]), key -> new double[2]);
            sum[0] += seconds(row);
            sum[1]++;
        }
        List<Entry<String, Double>> averages = new ArrayList<>();
        for (Entry<String, double[]> sum : sums.entrySet()) {
            // A bucket exists only after one row, so the count is never 0.
            averages.add(new SimpleEntry<>(sum.getKey(), sum.getValue()[0] / sum.getValue()[1]));
        }
        return averages;
    }

    /**
     * A query on the requests of a kind, since a date (on the date field), in a state, of projects and environment
     * types (each when given), followed by the extra text.
     */
    private <R> TypedQuery<R> query(String select, Class<? extends JobRequest> type, String dateField, Date since,
            JobStatus status, Collection<String> projectNames, Collection<String> envTypeNames, String extra,
            Class<R> resultType) {
        // JPQL needs the entity name, not the Java class name.
        StringBuilder jpql = new StringBuilder(select).append(" from ").append(entityName(type)).append(" r where 1 = 1");
        Map<String, Object> parameters = new HashMap<>();
        // Null or empty filters are left out. The date field is put into the text, so it must be
        // an attribute name.
        if (since != null) {
            jpql.append(" and r.").append(dateField).append(" >= :since");
            parameters.put("since", since);
        }
        if (status != null) {
            jpql.append(" and r.status = :status");
            parameters.put("status", status);
        }
        if (projectNames != null && !projectNames.isEmpty()) {
            jpql.append(" and r.projectName in :projects");
            parameters.put("projects", projectNames);
        }
        if (envTypeNames != null && !envTypeNames.isEmpty()) {
            jpql.append(" and r.envTypeName in :envTypes");
            parameters.put("envTypes", envTypeNames);
        }
        // Appended as-is, so extra must begin with " and", " group by" or " order by", or be
        // empty.
        jpql.append(extra);
        TypedQuery<R> query = entityManager.createQuery(jpql.toString(), resultType);
        bind(query, parameters);
        return query;
    }

    private String entityName(Class<?> type) {
        // The metamodel throws IllegalArgumentException for a class that is not a managed entity.
        return entityManager.getMetamodel().entity(type).getName();
    }

    private static double seconds(Object[] startAndEnd) {
        // Milliseconds to seconds: 90500 ms gives 90.5. An end before the start gives a negative
        // run.
        return (((Date) startAndEnd[1]).getTime() - ((Date) startAndEnd[0]).getTime()) / 1000d;
    }
}
