/*
 * Checks querying, counting and purging of job requests on the shared database. Each test stores
 * deployments under its own project name, so rows from other tests do not disturb its assertions.
 */
package com.jalvilia.rapiddeploy.repository.job;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import javax.swing.SortOrder;

import org.junit.jupiter.api.Test;

import com.jalvilia.rapiddeploy.domain.job.DeploymentJobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.repository.JpaSelectHelper;
import com.jalvilia.rapiddeploy.repository.JpaTestBase;

class JobRequestRepositoryTest extends JpaTestBase {

    private static final long DAY = 24L * 3600 * 1000;

    /**
     * Built when each test instance is created, which also starts the shared context on first use.
     */
    private final JobRequestRepository jobs = bean(JobRequestRepository.class);

    @Test
    void successfulDeployedJobIdsOfATargetComeLatestFinishedFirst() {
        DeploymentJobRequest first = deployment("ids", "app", JobStatus.COMPLETED, 1000);
        // Failed, so it is left out even though it ended last.
        deployment("ids", "app", JobStatus.FAILED, 3000);
        DeploymentJobRequest latest = deployment("ids", "app", JobStatus.COMPLETED, 2000);
        // Another application, so a different target.
        deployment("ids", "other", JobStatus.COMPLETED, 4000);

        // The target is server, environment and application joined by dots. latest, which ended at
        // 2000, precedes first, which ended at 1000, in descending order.
        assertEquals(Arrays.asList(latest.getId(), first.getId()),
                jobs.querySuccessfulDeployedJobIds("ids", "srv.env.app", SortOrder.DESCENDING));
    }

    @Test
    void purgeDeletesOnlyFinishedJobsRequestedBeforeTheDate() {
        DeploymentJobRequest oldFinished = deployment("purge", "app", JobStatus.COMPLETED, 1000);
        // Requested long ago but still executing, so the purge must keep it.
        DeploymentJobRequest oldRunning = deployment("purge", "app", JobStatus.EXECUTING, 1000);
        DeploymentJobRequest recent = deployment("purge", "app", JobStatus.FAILED, 1000);
        // Re-dated to now and saved again, so it is newer than the cutoff.
        recent.setRequestDate(new Date());
        jobs.save(recent);

        // The cutoff is one day back; of the three, only the finished request dated before it is
        // deleted.
        jobs.purgeRequests(new Date(System.currentTimeMillis() - DAY));

        // The deleted row is no longer found.
        assertEquals(null, jobs.findById(oldFinished.getId(), false));
        assertEquals(JobStatus.EXECUTING, jobs.findJobStatus(oldRunning.getId()));
        assertEquals(JobStatus.FAILED, jobs.findJobStatus(recent.getId()));
    }

    @Test
    void anEmptyCriteriaCountsEveryStateAndTheHelperNarrowsIt() {
        deployment("chart", "app", JobStatus.COMPLETED, 1000);
        deployment("chart", "app", JobStatus.REJECTED, 1000);
        JpaSelectHelper helper = new JpaSelectHelper();
        // The extra condition restricts the count to this test's project through a named parameter
        // whose value is set below.
        helper.setWhere(" AND r.projectName IN (:projectName0)");
        HashMap<String, Object> params = new HashMap<>();
        params.put("projectName0", "chart");
        helper.setParameters(params);

        // With no status set, both the completed and the rejected request count.
        DeploymentJobRequest criteria = new DeploymentJobRequest();
        assertEquals(2L, jobs.countByCriteria(criteria, helper).longValue());
        criteria.setStatus(JobStatus.COMPLETED);
        // Setting a status on the criteria narrows the count to the one completed request.
        assertEquals(1L, jobs.countByCriteria(criteria, helper).longValue());
    }

    /**
     * Request and start dates are fixed at epoch zero, so every row is old enough to purge and
     * only the end date differs.
     */
    private DeploymentJobRequest deployment(String project, String application, JobStatus status, long end) {
        DeploymentJobRequest request = new DeploymentJobRequest(project, "srv", "host", "env", "DEV", application, "1.0", "user",
                null, null, null, false);
        request.setStatus(status);
        request.setRequestDate(new Date(0));
        request.setStartDate(new Date(0));
        request.setEndDate(new Date(end));
        jobs.insert(request, false);
        return request;
    }
}
