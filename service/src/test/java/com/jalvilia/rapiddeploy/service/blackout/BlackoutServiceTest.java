/*
 * Drives blackout windows through the blackout service against real job plans, saving entries for
 * times relative to now. The tests check that a run inside a window is refused and that a
 * scheduled job firing inside one is cancelled. They also check that windows and schedules which
 * overlap are refused when saved. Each test removes the entries it saved in a finally block.
 */
package com.jalvilia.rapiddeploy.service.blackout;

import static com.jalvilia.rapiddeploy.service.jobplan.PlanRuns.*;
import static org.junit.jupiter.api.Assertions.*;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.job.JobCron;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;

import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * Blackouts hold every job of the shared context: the entries here name a project group no project belongs to (pipelines
 * without jobs have no project, so they are held all the same) and are deleted at the end.
 */
class BlackoutServiceTest {

    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600_000;

    private final BlackoutService blackoutService = bean(BlackoutService.class);

    /**
     * Returns a date that many milliseconds from now; negative values give past times.
     */
    static Date in(long millis) {
        return new Date(System.currentTimeMillis() + millis);
    }

    @Test
    void aBlackoutRefusesARunAndCancelsAScheduledJobThatFiresInIt() throws Exception {
        // A one-off job set to fire 4 seconds from now, which falls inside the blackout saved
        // below.
        Integer scheduled = schedule("boFiring", cron(JobCron.DOES_NOT_REPEAT, 4000));
        Integer planId = create("boRefused", planData(QUICK_STEP));
        // The window opened a minute ago and closes 30 seconds from now, so both the current time
        // and the 4-second schedule lie inside it.
        ok(blackoutService.saveEntry("boNow", in(-60_000), in(30_000), null, null, "boGroup", null, true));
        try {
            assertTrue(blackoutService.validatebyName("boNow"));
            assertTrue(blackoutService.retrieveAllEntries().stream().anyMatch(e -> e.getName().equals("boNow")));
            // Periods are listed for one hour either side of now, a span that covers the whole
            // window.
            assertTrue(blackoutService.retrieveAllPeriods(in(-HOUR), in(HOUR), true).stream().anyMatch(p -> p.getDescription().startsWith("Blackout [boNow]")));
            assertTrue(blackoutService.isBlackoutTime(new Date(), null, null).getDescription().startsWith("Blackout [boNow]"));
            // Running a plan during the window is refused with an error message.
            assertTrue(plans().runJobPlan(planId, "note", null).get(0).getDetail().startsWith("ERROR, It is blackout time"));
            // The scheduled job fires inside the window, so it is cancelled and starts no child
            // jobs.
            assertEquals(JobStatus.CANCELLED, finished(scheduled));
            assertTrue(jobs().retrieveJobsByParent(scheduled).isEmpty());
        } finally {
            ok(blackoutService.deleteEntry("boNow"));
        }
        // With the entry deleted, no blackout is active now, and deleting it again reports an
        // error.
        assertNull(blackoutService.isBlackoutTime(new Date(), null, null));
        assertTrue(Message.hasAnyError(blackoutService.deleteEntry("boNow")));
    }

    @Test
    void aDisabledEntryIsStoredDisabledAndHoldsNoJob() {
        // The final false stores the entry disabled. A disabled entry that spans now leaves
        // isBlackoutTime returning null.
        ok(blackoutService.saveEntry("boOff", in(-60_000), in(30_000), null, null, "boGroup", null, false));
        try {
            assertFalse(blackoutService.retrieveAllEntries().stream().filter(e -> e.getName().equals("boOff")).findFirst().get().isEnabled());
            assertNull(blackoutService.isBlackoutTime(new Date(), null, null));
        } finally {
            ok(blackoutService.deleteEntry("boOff"));
        }
    }

    @Test
    void anEntryMustNotMeetAScheduledJobNorAScheduleAnEntry() throws Exception {
        // This job is scheduled to fire 48 hours from now.
        Integer scheduled = schedule("boScheduled", cron(JobCron.DOES_NOT_REPEAT, 48 * HOUR));
        Integer planId = create("boLate", planData(QUICK_STEP));
        try {
            // The window from 47 to 49 hours contains the 48-hour schedule, so the save is
            // refused, and validatebyName is false for the refused entry.
            assertTrue(blackoutService.saveEntry("boConflict", in(47 * HOUR), in(49 * HOUR), null, null, null, null, true).get(0)
                    .getDetail().startsWith("ERROR, Entry has conflic with Scheduled Job"));
            assertFalse(blackoutService.validatebyName("boConflict"));
            // A window from 71 to 73 hours meets no schedule and is saved. Scheduling the plan at
            // 72 hours, inside that window, is then refused.
            ok(blackoutService.saveEntry("boLater", in(71 * HOUR), in(73 * HOUR), null, null, "boGroup", null, true));
            assertTrue(plans().scheduleJobPlan(planId, plans().fetchJobPlanData(plans().loadPlanById(planId), true), "note",
                    cron(JobCron.DOES_NOT_REPEAT, 72 * HOUR)).get(0).getDetail().startsWith("ERROR, Scheduled pipeline has conflic with blackout"));
        } finally {
            // Cleans up without checking results, because boLater is not saved if an earlier
            // assertion fails. It also cancels the 48-hour job.
            blackoutService.deleteEntry("boLater");
            jobs().cancelJob("mvadmin", scheduled);
        }
    }
}
