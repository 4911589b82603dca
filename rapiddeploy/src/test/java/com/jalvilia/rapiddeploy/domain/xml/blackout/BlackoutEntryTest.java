/*
 * Checks how a blackout entry expands into concrete periods within a query window. A one-off entry
 * gives its single window, and a weekly entry gives one window per week from its start until its
 * recurrence end.
 */
package com.jalvilia.rapiddeploy.domain.xml.blackout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class BlackoutEntryTest {

    private static Date date(int month, int day, int hour) {
        Calendar cal = Calendar.getInstance();
        // clear() zeroes the seconds and milliseconds that set() would otherwise leave from the
        // current time, so equal arguments give equal Dates.
        cal.clear();
        // Months are passed 1-based here, and Calendar's are 0-based.
        cal.set(2024, month - 1, day, hour, 0);
        return cal.getTime();
    }

    /**
     * True when the date falls inside any period expanded over the first two months, with both
     * ends of a period included.
     */
    private static boolean inside(Date date, BlackoutEntry entry) {
        for (BlackoutPeriod period : entry.getBlackoutPeriods(date(1, 1, 0), date(3, 1, 0))) {
            if (!date.before(period.getStartDate()) && !date.after(period.getEndDate())) {
                return true;
            }
        }
        return false;
    }

    @Test
    void oneOffEntryCoversOnlyItsWindow() {
        BlackoutEntry entry = new BlackoutEntry("freeze", date(1, 10, 8), date(1, 12, 18), null, null, "", "", true);
        assertTrue(inside(date(1, 11, 12), entry));
        // One hour past the window's end is outside.
        assertTrue(!inside(date(1, 12, 19), entry));
        // A query window that starts after the entry ends yields no periods.
        assertEquals(0, entry.getBlackoutPeriods(date(1, 13, 0), date(2, 1, 0)).size());
    }

    @Test
    void weeklyEntryRepeatsUntilRecurrenceEnd() {
        // Each occurrence runs from 22:00 to 23:00, starting on day 1, repeating weekly, with
        // recurrence ending at midnight on day 20.
        BlackoutEntry entry = new BlackoutEntry("nightly", date(1, 1, 22), date(1, 1, 23), "WEEKLY", date(1, 20, 0), "g", "PROD", true);
        List<Date> starts = new ArrayList<>();
        for (BlackoutPeriod period : entry.getBlackoutPeriods(date(1, 1, 0), date(3, 1, 0))) {
            starts.add(period.getStartDate());
            assertEquals("PROD", period.getEnvType());
        }
        // Day 22 would be the next start but lies past the recurrence end, leaving three periods,
        // on days 1, 8 and 15.
        assertEquals(List.of(date(1, 1, 22), date(1, 8, 22), date(1, 15, 22)), starts);
        assertTrue(inside(date(1, 15, 22), entry));
        // Day 9 falls between occurrences.
        assertTrue(!inside(date(1, 9, 22), entry));
        assertTrue(!inside(date(1, 22, 22), entry));
    }
}
