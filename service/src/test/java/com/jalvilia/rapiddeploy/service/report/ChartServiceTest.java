/*
 * Stores four finished deployment jobs for one environment type, once before all tests, and checks
 * the chart service's counts, percentages, run times and deployer over them. The shared static
 * FILTER limits every query to that environment type, so jobs that other test classes store don't
 * shift the numbers. The jobs completed after 60 and 30 seconds (only the second approved), failed
 * after 10 and were rejected after 0. All of them were requested, started and ended within the
 * last two minutes, so a window that starts one or three days back holds all four.
 */
package com.jalvilia.rapiddeploy.service.report;

import static com.jalvilia.rapiddeploy.service.jobplan.PlanRuns.bean;
import static org.junit.jupiter.api.Assertions.*;

import com.jalvilia.rapiddeploy.domain.filter.ChartFilter;
import com.jalvilia.rapiddeploy.domain.job.DeploymentJobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.domain.security.SourceType;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.repository.job.JobRequestRepository;
import com.jalvilia.rapiddeploy.service.ServerContext;
import com.jalvilia.rapiddeploy.service.admin.UserService;

import java.text.SimpleDateFormat;
import java.util.AbstractMap.SimpleEntry;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map.Entry;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Counts over deployment jobs stored for an environment type only this class uses. */
class ChartServiceTest {

    private static final ChartFilter FILTER = new ChartFilter();

    private final ChartService chartService = bean(ChartService.class);

    @BeforeAll
    static void storeJobs() {
        ServerContext.signInAsSuperUser();
        // Creates the user that every stored job names as its deployer; its first and last names
        // are what the deployer-of-the-week assertion expects.
        bean(UserService.class).createUser(new UserDetail("csDeployer", null, true, SourceType.RD, new HashSet<>(), "Chart", "Deployer",
                "deploys", null, "secret"));
        FILTER.setEnvTypeNames(List.of("csEnvType"));
        store(JobStatus.COMPLETED, 60, null);
        store(JobStatus.COMPLETED, 30, "mvadmin");
        store(JobStatus.FAILED, 10, null);
        store(JobStatus.REJECTED, 0, null);
    }

    /**
     * Inserts one job whose run time is the given number of seconds: it starts 100 s ago and ends
     * that many seconds later, so 30 gives an end 70 s ago. An approver also sets an approval time
     * between request and start; null leaves the job without approval.
     */
    static void store(JobStatus status, int seconds, String approver) {
        DeploymentJobRequest job = new DeploymentJobRequest("csProject", "csServer", null, "csInstall", "csEnvType", "csConfig",
                "1.0", "csDeployer", null, null, null, false);
        long now = System.currentTimeMillis();
        job.setStatus(status);
        job.setRequestDate(new Date(now - 120_000));
        job.setStartDate(new Date(now - 100_000));
        job.setEndDate(new Date(now - 100_000 + seconds * 1000L));
        job.setAuthUserName(approver);
        job.setAuthDate(approver != null ? new Date(now - 110_000) : null);
        bean(JobRequestRepository.class).insert(job, false);
    }

    /**
     * Now moved back by whole days, used as the lower bound of each time window.
     */
    static Calendar daysAgo(int days) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, -days);
        return cal;
    }

    @Test
    void countsTheFinishedJobsByStatusTimeAndDeployer() {
        // Two of the four stored jobs completed, so the success share is 2 / 4 = 50 percent.
        assertEquals(50f, chartService.getPercentageOfSuccessProjectJobs(daysAgo(1), FILTER), 0.01);
        // Every finished state appears in this fixed order, with a count of zero for states that
        // none of the stored jobs has.
        assertEquals(List.of(new SimpleEntry<>("Completed", 2L), new SimpleEntry<>("Failed", 1L), new SimpleEntry<>("Timed Out", 0L),
                new SimpleEntry<>("Unexecutable", 0L), new SimpleEntry<>("Cancelled", 0L), new SimpleEntry<>("Rejected", 1L)),
                chartService.getCountOfFinishedJobs(daysAgo(1), FILTER));
        assertEquals(1, chartService.getCountOfRejectedJobs(daysAgo(1), FILTER));
        // Only the job stored with an approver counts as approved.
        assertEquals(1, chartService.getCountOfApprovedJobs(daysAgo(1), FILTER));
        // Taken over the two completed jobs of 60 and 30 seconds: the maximum is 60, the minimum
        // 30 and the average (60 + 30) / 2 = 45.
        assertEquals(List.of(new SimpleEntry<>("Max", 60d), new SimpleEntry<>("Min", 30d), new SimpleEntry<>("Avg", 45d)),
                chartService.getSuccessProjectJobTimes(daysAgo(1), FILTER));
        assertEquals("Chart Deployer", chartService.getDeployerNameOfTheWeek(FILTER));
        // The project counts 2 here, as many as its completed jobs rather than all four stored
        // ones.
        assertTrue(chartService.getTop10ProjectActivity(daysAgo(1), FILTER).contains(new SimpleEntry<>("csProject", 2L)));
    }

    @Test
    void countsTheJobsOfEachDayUpToToday() {
        List<Entry<String, Long>> daily = chartService.getDailyCountOfProjectJobs(daysAgo(3), FILTER);
        // With a window from three days back, the entry at index 2 carries today's date as
        // yyyy-MM-dd, and the counts over all days add up to the four stored jobs.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), daily.get(2).getKey());
        assertEquals(4L, daily.stream().mapToLong(Entry::getValue).sum());
        assertEquals(1L, chartService.getDailyApprovedCountOfJobs(daysAgo(3), FILTER).stream().mapToLong(Entry::getValue).sum());
        // The one approved job and the 45-second average of the completed jobs both fall on
        // today's entry of their lists.
        assertTrue(chartService.getDailyAverageTimeOfCompletedProjectJobs(daysAgo(3), FILTER).stream().anyMatch(e -> e.getValue() == 45d));
    }
}
