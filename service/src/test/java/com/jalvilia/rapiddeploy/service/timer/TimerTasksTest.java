/*
 * Runs two timer tasks directly and checks what they leave in the database. The archive manager
 * test stores jobs, an event and snapshots, then pushes some of their dates about 200 days back.
 * It expects only the old finished records to be purged, while scheduled jobs and recent snapshots
 * stay. The blueprints test exports a plan into the blueprints folder and deletes it. It then runs
 * the importer twice with no one signed in and expects exactly one plan to be imported.
 */
package com.jalvilia.rapiddeploy.service.timer;

import static com.jalvilia.rapiddeploy.service.jobplan.PlanRuns.*;
import static org.junit.jupiter.api.Assertions.*;

import com.jalvilia.rapiddeploy.domain.event.EventRecord;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.domain.job.PipelineJobRequest;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlan;
import com.jalvilia.rapiddeploy.domain.snapshot.Snapshot;
import com.jalvilia.rapiddeploy.repository.event.EventRecordRepository;
import com.jalvilia.rapiddeploy.repository.job.JobRequestRepository;
import com.jalvilia.rapiddeploy.repository.snapshot.SnapshotRepository;
import com.jalvilia.rapiddeploy.service.ServerContext;
import com.jalvilia.rapiddeploy.utilities.config.GlobalConfig;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.security.core.context.SecurityContextHolder;

class TimerTasksTest {

    /**
     * 200 days before now: 200 × 24 × 3,600,000 ms = 17,280,000,000 ms. That is more than an int
     * can hold, so the long literal makes the whole product long.
     */
    private static final long OLD = System.currentTimeMillis() - 200 * 24 * 3600_000L;

    /**
     * Sets one row's date column to OLD with plain JDBC, outside the repositories. The table and
     * column names are written into the SQL text, and only the id is bound. The check on the
     * update count makes a wrong table, column or id fail the test.
     */
    static void backdate(String table, String column, Object id) throws Exception {
        try (Connection connection = bean(DataSource.class).getConnection()) {
            var update = connection.prepareStatement("update " + table + " set " + column + " = ? where id = ?");
            update.setTimestamp(1, new Timestamp(OLD));
            update.setObject(2, id);
            assertEquals(1, update.executeUpdate());
        }
    }

    /**
     * The job carries its old request date and the given status when it is inserted. After insert,
     * getId returns the generated id.
     */
    static Integer oldJob(JobStatus status) {
        PipelineJobRequest job = new PipelineJobRequest(null, "tmArchived", null, null, null, "mvadmin", null, null, false);
        job.setStatus(status);
        job.setRequestDate(new Date(OLD));
        bean(JobRequestRepository.class).insert(job, false);
        return job.getId();
    }

    @Test
    void theArchiveManagerPurgesOldFinishedJobsEventsAndSnapshots() throws Exception {
        Integer finishedJob = oldJob(JobStatus.COMPLETED);
        // Just as old as the finished job. Only its status differs, and that difference decides
        // whether it is purged.
        Integer scheduledJob = oldJob(JobStatus.SCHEDULED);
        EventRecord event = new EventRecord("mvadmin", EventRecord.Type.CREATE, EventRecord.Status.COMPLETED, "tm", "tmOld", null);
        bean(EventRecordRepository.class).insert(event);
        backdate("EventRecord", "eventDate", event.getId());
        // The paths do not exist. Only the records matter to the purge checks below.
        Snapshot oldSnapshot = new Snapshot("tmOld", "/nowhere/tmOld", null);
        Snapshot newSnapshot = new Snapshot("tmNew", "/nowhere/tmNew", null);
        bean(SnapshotRepository.class).insert(oldSnapshot);
        bean(SnapshotRepository.class).insert(newSnapshot);
        // Only the old snapshot is backdated. The new one keeps the date it got when inserted, so
        // it must survive.
        backdate("SNAPSHOT", "snapshotDate", oldSnapshot.getId());

        bean(ArchiveManagerTimerTask.class).run();

        assertNull(bean(JobRequestRepository.class).findById(finishedJob, false));
        assertNotNull(bean(JobRequestRepository.class).findById(scheduledJob, false));
        assertNull(bean(EventRecordRepository.class).findById(event.getId(), false));
        assertNull(bean(SnapshotRepository.class).findById(oldSnapshot.getId(), false));
        assertNotNull(bean(SnapshotRepository.class).findById(newSnapshot.getId(), false));
        // The purge keeps the scheduled job, so the test removes that job itself.
        bean(JobRequestRepository.class).deleteById(scheduledJob);
    }

    @Test
    void theBlueprintsImporterImportsAJobPlanZipOnce() throws Exception {
        Integer planId = create("tmBlueprint", planData("<step><manualAction/></step>"));
        File zip = new File(bean(GlobalConfig.class).getBlueprintsDirectory(), "tmBlueprint.zip");
        zip.getParentFile().mkdirs();
        try (InputStream in = plans().exportJobPlan(planId)) {
            Files.copy(in, zip.toPath());
        }
        // The plan is deleted after export, so the one found later can only come from the zip.
        ok(plans().deletePlan(plans().loadPlanById(planId)));
        // The importer runs with no authenticated user in the security context.
        SecurityContextHolder.clearContext();
        try {
            bean(BlueprintsImporterTimerTask.class).run();
            // A second run over the same zip must not import the plan again.
            bean(BlueprintsImporterTimerTask.class).run();
            Collection<JobPlan> imported = plans().findAllByName("tmBlueprint");
            assertEquals(1, imported.size());
            JobPlan plan = imported.iterator().next();
            // The description is carried over from the exported plan.
            assertEquals("tmBlueprint plan", plan.getDescription());
            assertNotNull(plans().fetchJobPlanData(plan, false).getBlueprintData().getChecksum());
            assertTrue(plan.getPlanData().contains("manualAction"));
        } finally {
            // The zip is deleted and the super user is signed back in, so later tests start from a
            // signed-in context without this file.
            Files.delete(zip.toPath());
            ServerContext.signInAsSuperUser();
        }
    }
}
