/*
 * Runs a one-step pipeline job and then reads back the audit records it left. The records are
 * fetched with a filter map plus a raw where clause on the object name, and the first must be a
 * CREATE and the last an UPDATE. A count with the same filters must drop by one after one record
 * is removed. The last check is that the job's user appears in the chart service's top-ten
 * activity for the past hour.
 */
package com.jalvilia.rapiddeploy.service.event;

import static com.jalvilia.rapiddeploy.service.jobplan.PlanRuns.*;
import static org.junit.jupiter.api.Assertions.*;

import com.jalvilia.rapiddeploy.domain.event.EventRecord;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.service.report.ChartService;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.swing.SortOrder;

import org.junit.jupiter.api.Test;

class EventRecordServiceTest {

    @Test
    void aJobLeavesAuditRecordsThatAreListedCountedAndRemoved() throws Exception {
        Integer jobId = run("evAudited", QUICK_STEP);
        assertEquals(JobStatus.COMPLETED, finished(jobId));
        EventRecordService eventRecordService = bean(EventRecordService.class);
        Map<String, Object> filters = Map.of("objectType", "PipelineJobRequest", "userName", "mvadmin");
        String where = "o.objectName = '" + jobId + "'";
        // Rows 0 to 50 are sorted by id ascending, so index 0 is the oldest record and the last
        // index is the newest. The count check right after only holds if this page returned every
        // record.
        List<EventRecord> events = eventRecordService.retrieveByLazyDataModelParams(0, 50, "id", SortOrder.ASCENDING, filters, null, null, where);
        assertTrue(events.get(0).toString().contains("type=CREATE"), events.toString());
        assertTrue(events.get(events.size() - 1).toString().contains("type=UPDATE"), events.toString());
        assertEquals(events.size(), eventRecordService.countAllByLazyDataModelParams(filters, null, null, where).intValue());
        eventRecordService.removeEvent(events.get(0));
        assertEquals(events.size() - 1, eventRecordService.countAllByLazyDataModelParams(filters, null, null, where).intValue());

        // The window starts one hour before now, which covers the activity the job above just
        // logged.
        Calendar hourAgo = Calendar.getInstance();
        hourAgo.add(Calendar.HOUR_OF_DAY, -1);
        assertTrue(bean(ChartService.class).getTop10UsersActivity(hourAgo).stream().anyMatch(e -> e.getKey().equals("mvadmin")));
    }
}
