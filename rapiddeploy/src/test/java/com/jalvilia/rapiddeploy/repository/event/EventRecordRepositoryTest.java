/*
 * Checks counting of user activity and purging of event records by date on the shared database.
 */
package com.jalvilia.rapiddeploy.repository.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;

import org.junit.jupiter.api.Test;

import com.jalvilia.rapiddeploy.domain.event.EventRecord;
import com.jalvilia.rapiddeploy.repository.JpaTestBase;

class EventRecordRepositoryTest extends JpaTestBase {

    private static final long HOUR = 3600L * 1000;

    @Test
    void userActivityCountsEventsAndPurgeDeletesThoseBeforeTheDate() {
        EventRecordRepository events = bean(EventRecordRepository.class);
        // Purging up to an hour ahead first clears events left by other tests, so the counts below
        // see only these three.
        events.purgeEvents(new Date(System.currentTimeMillis() + HOUR));
        events.insertEventRecord("ann", "project-a", EventRecord.Type.CREATE, EventRecord.Status.COMPLETED);
        events.insertEventRecord("bob", "project-a", EventRecord.Type.UPDATE, EventRecord.Status.COMPLETED);
        events.insertEventRecord("bob", "project-b", EventRecord.Type.DELETE, EventRecord.Status.COMPLETED);

        // bob, with two events, comes before ann with one.
        assertEquals("[bob=2, ann=1]", events.queryUserActivity(new Date(System.currentTimeMillis() - HOUR)).toString());

        // A cutoff an hour back is earlier than every new event, so nothing is removed.
        events.purgeEvents(new Date(System.currentTimeMillis() - HOUR));
        assertEquals(3L, events.countAll().longValue());
        events.purgeEvents(new Date(System.currentTimeMillis() + HOUR));
        assertEquals(0L, events.countAll().longValue());
    }
}
