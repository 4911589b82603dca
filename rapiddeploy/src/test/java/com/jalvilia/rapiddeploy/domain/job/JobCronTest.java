/*
 * Checks JobCron: the cron expression it builds, the repeat type it reads back from a JobRequest,
 * and the run times getEvents lists up to a given date.
 */
package com.jalvilia.rapiddeploy.domain.job;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.Test;

class JobCronTest {

    private static Date date(int year, int month, int day, int hour, int minute) {
        // Calendar months start at 0, so the helper takes month 1-12 and subtracts 1.
        return new GregorianCalendar(year, month - 1, day, hour, minute).getTime();
    }

    @Test
    void weeklyScheduleRunsOnChosenDaysUntilItsEnd() {
        JobCron cron = new JobCron();
        cron.setStartsOnDate(date(2030, 1, 1, 10, 30)); // a Tuesday
        cron.setEndsOnDate(date(2030, 1, 10, 0, 0));
        cron.setRepeatType(JobCron.WEEKLY);
        // The days are given out of order, and the cron value lists them in week order as MON,FRI.
        cron.setRepeatsOn(Arrays.asList(Calendar.FRIDAY, Calendar.MONDAY));
        assertEquals("0 30 10 ? * MON,FRI", cron.getCronValue());

        List<JobCronEvent> events = cron.getEvents(date(2031, 1, 1, 0, 0), 30, 12);
        // The first run days after the start are Friday the 4th and Monday the 7th. The next
        // Friday, the 11th, is after the end date of the 10th, so there are exactly two runs.
        assertEquals(Arrays.asList(date(2030, 1, 4, 10, 30), date(2030, 1, 7, 10, 30)),
                Arrays.asList(events.get(0).getStartDate(), events.get(1).getStartDate()));
        assertEquals(2, events.size());
    }

    @Test
    void scheduleIsReadBackFromTheJobRequest() {
        JobRequest request = new PromoteJobRequest("project", "1.0", "user");
        request.setScheduledDate(date(2030, 3, 15, 8, 0));
        request.setCronValue("0 0 8 15 * ?");
        JobCron cron = new JobCron(request);
        // "0 0 8 15 * ?", 08:00 on day 15 of every month, is recognized as monthly.
        assertEquals(JobCron.MONTHLY, cron.getRepeatType());
        // Runs on 15 March, 15 April and 15 May, the last one at exactly the end time, give 3
        // events.
        assertEquals(3, cron.getEvents(date(2030, 5, 15, 8, 0), 30, 12).size());
    }

    @Test
    void customCronIsCappedPerDay() {
        JobRequest request = new PromoteJobRequest("project", "1.0", "user");
        request.setScheduledDate(date(2030, 1, 1, 0, 0));
        request.setCronValue("0 */5 * * * ?");
        JobCron cron = new JobCron(request);
        assertEquals(JobCron.CUSTOM, cron.getRepeatType());
        List<JobCronEvent> events = cron.getEvents(date(2030, 1, 2, 23, 59), 5, 12);
        // Every five minutes would mean 288 runs a day, but each of the two days gives 12. Day one
        // runs 00:00 to 00:55, so event 12 is the first run of day two.
        assertEquals(24, events.size());
        assertEquals(date(2030, 1, 2, 0, 0), events.get(12).getStartDate());
    }
}
