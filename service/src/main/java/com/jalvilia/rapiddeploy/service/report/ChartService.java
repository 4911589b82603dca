/*
 * Service contract for dashboard chart data: job success rate, job times, submission and approval
 * counts grouped by hour, day and month, and user and project activity rankings. Most methods take
 * a Calendar as the reference point and a ChartFilter. Series come back as lists of label-value
 * entries, with Long for counts and Double for times. SUPPORTS propagation joins a caller's
 * transaction when one exists and otherwise runs without one, and noRollbackFor on Exception stops
 * thrown exceptions from marking that transaction for rollback.
 */
package com.jalvilia.rapiddeploy.service.report;

import com.jalvilia.rapiddeploy.domain.filter.ChartFilter;
import com.jalvilia.rapiddeploy.domain.plugin.RapidDeployService;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Transactional(propagation = Propagation.SUPPORTS, noRollbackFor = Exception.class)
public interface ChartService extends RapidDeployService {

    float getPercentageOfSuccessProjectJobs(Calendar today, ChartFilter filter);

    List<Map.Entry<String, Double>> getSuccessProjectJobTimes(Calendar today, ChartFilter filter);

    /**
     * Takes only a filter, with no reference date, unlike its neighbours.
     */
    String getDeployerNameOfTheWeek(ChartFilter filter);

    /**
     * Takes a reference date but no ChartFilter.
     */
    List<Map.Entry<String, Long>> getTop10UsersActivity(Calendar cal);

    List<Map.Entry<String, Long>> getCountOfFinishedJobs(Calendar today, ChartFilter filter);

    // Submissions By Hour
    List<Map.Entry<String, Long>> getHourlyCountOfProjectJobs(Calendar today, ChartFilter filter);

    // Submissions By Day
    List<Map.Entry<String, Long>> getDailyCountOfProjectJobs(Calendar today, ChartFilter filter);

    // Submissions By Month
    List<Map.Entry<String, Long>> getMonthlyCountOfProjectJobs(Calendar today, ChartFilter filter);

    List<Map.Entry<String, Double>> getHourlyAverageTimeOfCompletedProjectJobs(Calendar today, ChartFilter filter);

    List<Map.Entry<String, Double>> getDailyAverageTimeOfCompletedProjectJobs(Calendar today, ChartFilter filter);

    List<Map.Entry<String, Double>> getMonthlyAverageTimeOfCompletedProjectJobs(Calendar today, ChartFilter filter);

    List<Map.Entry<String, Long>> getTop10ProjectActivity(Calendar today, ChartFilter filter);

    List<Map.Entry<String, Long>> getBottom10ProjectActivity(Calendar today, ChartFilter filter);

    /**
     * Returns a single total rather than a series, as does the rejected-job count below.
     */
    long getCountOfApprovedJobs(Calendar today, ChartFilter filter);

    long getCountOfRejectedJobs(Calendar today, ChartFilter filter);

    List<Map.Entry<String, Long>> getHourlyApprovedCountOfJobs(Calendar today, ChartFilter filter);

    List<Map.Entry<String, Long>> getDailyApprovedCountOfJobs(Calendar today, ChartFilter filter);

    List<Map.Entry<String, Long>> getMonthlyApprovedCountOfJobs(Calendar today, ChartFilter filter);

}
