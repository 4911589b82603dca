/*
 * Turns a job's schedule into a repeat type plus start and end dates, turns it back into a Quartz
 * cron expression, and lists the run times a cron gives between two dates. Built from a
 * JobRequest, the constructor recognises a cron by rebuilding each known type from the start date
 * and comparing strings, and falls back to CUSTOM. getCronValue and getCronSummary derive the
 * expression and a readable text from the same fields. getEvents parses the expression into the
 * private CronFields bit sets and walks day by day from the start date.
 */
package com.jalvilia.rapiddeploy.domain.job;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * When a job runs: it starts on a date and may repeat (daily, every weekday, on Monday, Wednesday and
 * Friday, on Tuesday and Thursday, weekly on chosen days, monthly, yearly) until an end date. The
 * repetition is the Quartz cron expression the scheduler fires (seconds minutes hours day-of-month
 * month day-of-week [year]); its runs between two dates are computed here.
 */
public class JobCron implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The constructor tries DAILY to YEARLY in this order, so a cron that two types would build,
     * such as one on TUE,THU, becomes the lower one (EVERY_TUE_THU, not WEEKLY).
     */
    public static final int DOES_NOT_REPEAT = 0;
    public static final int DAILY = 1;
    public static final int EVERY_WEEKDAY = 2;
    public static final int EVERY_MON_WED_FRI = 3;
    public static final int EVERY_TUE_THU = 4;
    public static final int WEEKLY = 5;
    public static final int MONTHLY = 6;
    public static final int YEARLY = 7;
    /** A cron expression that none of the other repeat types gives. */
    public static final int CUSTOM = 8;

    /**
     * Index plus one is the day number that Calendar's DAY_OF_WEEK and Quartz share (1 is Sunday),
     * so DAYS[day - 1] names a Calendar day; MONTHS index plus one is the cron month.
     */
    private static final String[] DAYS = { "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" };
    private static final String[] DAY_NAMES = { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };
    private static final String[] MONTHS = { "JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC" };

    private Date startsOnDate;
    private Date endsOnDate;
    /**
     * DOES_NOT_REPEAT by default, so a JobCron with no cron runs once, at startsOnDate.
     */
    private int repeatType = DOES_NOT_REPEAT;
    /** Days of the week of a weekly repetition, as {@link Calendar#SUNDAY}..{@link Calendar#SATURDAY}. */
    private List<Integer> repeatsOn = new ArrayList<Integer>();
    /**
     * Read only when repeatType is CUSTOM; the other types rebuild their cron from the start date.
     */
    private String customCronValue;

    public JobCron() {
    }

    /** The schedule of a job request: its scheduled date, cron value and cron end date. */
    public JobCron(JobRequest jobRequest) {
        this.startsOnDate = jobRequest.getScheduledDate();
        this.endsOnDate = jobRequest.getCronEndDate();
        // A blank or whitespace-only cron becomes null and leaves the schedule as DOES_NOT_REPEAT.
        String cron = StringUtils.trimToNull(jobRequest.getCronValue());
        if (cron == null) {
            return;
        }
        // Every built cron has six fields and the start time, so only a six-field cron with a
        // start date can match a known type; a seven-field cron with a year always ends as CUSTOM.
        if (startsOnDate != null && cron.split("\\s+").length == 6) {
            // Null unless the day-of-week field is a plain list of day names: "?" and "MON-FRI"
            // give null, "TUE" gives [3].
            List<Integer> days = parseDays(cron.split("\\s+")[5]);
            for (int type = DAILY; type <= YEARLY; type++) {
                if (type == WEEKLY && days == null) {
                    continue;
                }
                // An exact string match with the rebuilt cron: with a start at 09:30:00, "0 30 9 *
                // * ?" becomes DAILY, but another time of day, days in another order such as
                // "THU,MON", or lower-case names end as CUSTOM.
                if (cron.equals(buildCronValue(type, type == WEEKLY ? days : Collections.<Integer>emptyList()))) {
                    this.repeatType = type;
                    if (type == WEEKLY) {
                        this.repeatsOn.addAll(days);
                    }
                    return;
                }
            }
        }
        // Kept verbatim, so getCronValue returns exactly the cron the request stored.
        this.repeatType = CUSTOM;
        this.customCronValue = cron;
    }

    /** The Quartz cron expression of the repetition, null when the job runs once. */
    public String getCronValue() {
        // CUSTOM is returned even without a start date, unlike the built types.
        if (repeatType == CUSTOM) {
            return customCronValue;
        }
        if (repeatType == DOES_NOT_REPEAT || startsOnDate == null) {
            return null;
        }
        // Rebuilt from the current start date and days, so changing startsOnDate moves the time of
        // every later run.
        return buildCronValue(repeatType, repeatsOn);
    }

    public String getCronSummary() {
        StringBuilder summary = new StringBuilder();
        // Without a start date the current time supplies the time of day, the monthly day and the
        // yearly date.
        Calendar start = Calendar.getInstance();
        if (startsOnDate != null) {
            start.setTime(startsOnDate);
        }
        switch (repeatType) {
            // Returns at once, so a one-time job's summary has no time and no end date.
            case DOES_NOT_REPEAT:
                return "Does not repeat";
            case DAILY:
                summary.append("Daily");
                break;
            case EVERY_WEEKDAY:
                summary.append("Every weekday (Monday to Friday)");
                break;
            case EVERY_MON_WED_FRI:
                summary.append("Every Monday, Wednesday and Friday");
                break;
            case EVERY_TUE_THU:
                summary.append("Every Tuesday and Thursday");
                break;
            case WEEKLY:
                summary.append("Weekly on ");
                // The sorted repeat days, or the start's weekday when none are set; [2, 6] gives
                // "Weekly on Monday, Friday".
                List<Integer> days = weeklyDays();
                for (int i = 0; i < days.size(); i++) {
                    summary.append(i > 0 ? ", " : "").append(DAY_NAMES[days.get(i) - 1]);
                }
                break;
            case MONTHLY:
                summary.append("Monthly on day ").append(start.get(Calendar.DAY_OF_MONTH));
                break;
            case YEARLY:
                // The month in English words followed by the unpadded day number.
                summary.append("Annually on ").append(new SimpleDateFormat("MMMM d", Locale.ENGLISH).format(start.getTime()));
                break;
            default:
                summary.append("Cron [").append(customCronValue).append("]");
        }
        // A custom cron carries its own times, so only the built types add the start time, as in
        // "Daily at 09:30:00".
        if (repeatType != CUSTOM) {
            summary.append(" at ").append(new SimpleDateFormat("HH:mm:ss").format(start.getTime()));
        }
        if (endsOnDate != null) {
            summary.append(", until ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(endsOnDate));
        }
        return summary.toString();
    }

    /**
     * The runs from the start date up to the given date (and not after the end date).
     *
     * @param toDate last date to look at
     * @param eventMinutes not used: an event is the start of a run
     * @param maxEventsPerDay most runs taken on one day (a cron may fire every second)
     */
    public List<JobCronEvent> getEvents(Date toDate, int eventMinutes, int maxEventsPerDay) {
        // A null toDate throws NullPointerException at once; a missing start date then gives an
        // empty list.
        Objects.requireNonNull(toDate, "toDate");
        List<JobCronEvent> events = new ArrayList<JobCronEvent>();
        if (startsOnDate == null) {
            return events;
        }
        // The earlier of end date and toDate bounds every run.
        Date last = endsOnDate != null && endsOnDate.before(toDate) ? endsOnDate : toDate;
        String cron = getCronValue();
        if (cron == null) {
            // A one-time job has a single run at its start, kept only when it is not after that
            // bound.
            if (!startsOnDate.after(last)) {
                events.add(new JobCronEvent(startsOnDate));
            }
            return events;
        }
        // Parsing throws IllegalArgumentException for a cron CronFields does not handle, for
        // instance "15W" as day of month.
        CronFields fields = new CronFields(cron);
        Calendar day = Calendar.getInstance();
        // The walk begins at midnight of the start day, so that day's earlier cron times are
        // reached and then dropped in addDayEvents.
        day.setTime(startsOnDate);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // One step per calendar day up to the bound, so the cost grows with the number of days
        // even when few of them match.
        while (!day.getTime().after(last)) {
            if (fields.matchesDay(day)) {
                addDayEvents(events, fields, day, last, maxEventsPerDay);
            }
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return events;
    }

    /**
     * Adds the runs of one matching day in ascending time order, since hours, minutes and seconds
     * are each taken lowest first.
     */
    private void addDayEvents(List<JobCronEvent> events, CronFields fields, Calendar day, Date last, int maxEventsPerDay) {
        int count = 0;
        // A copy, so setting the time leaves the day cursor of getEvents at midnight.
        Calendar time = (Calendar) day.clone();
        for (int h = fields.hours.nextSetBit(0); h >= 0; h = fields.hours.nextSetBit(h + 1)) {
            for (int m = fields.minutes.nextSetBit(0); m >= 0; m = fields.minutes.nextSetBit(m + 1)) {
                for (int s = fields.seconds.nextSetBit(0); s >= 0; s = fields.seconds.nextSetBit(s + 1)) {
                    time.set(Calendar.HOUR_OF_DAY, h);
                    time.set(Calendar.MINUTE, m);
                    time.set(Calendar.SECOND, s);
                    Date date = time.getTime();
                    // Skips the times of the start day that come before the start itself.
                    if (date.before(startsOnDate)) {
                        continue;
                    }
                    // Every later time of this day is past the bound as well, so the day ends
                    // here.
                    if (date.after(last)) {
                        return;
                    }
                    events.add(new JobCronEvent(date));
                    if (++count >= maxEventsPerDay) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Needs a start date, which both callers check first; the time is written as seconds, minutes,
     * hours, unpadded, so 09:05:00 gives "0 5 9".
     */
    private String buildCronValue(int type, List<Integer> days) {
        Calendar start = Calendar.getInstance();
        start.setTime(startsOnDate);
        String time = start.get(Calendar.SECOND) + " " + start.get(Calendar.MINUTE) + " " + start.get(Calendar.HOUR_OF_DAY);
        switch (type) {
            case DAILY:
                // DAILY sets day of month to "*" and day of week to "?"; the weekday types below
                // do the reverse.
                return time + " * * ?";
            case EVERY_WEEKDAY:
                return time + " ? * MON-FRI";
            case EVERY_MON_WED_FRI:
                return time + " ? * MON,WED,FRI";
            case EVERY_TUE_THU:
                return time + " ? * TUE,THU";
            case WEEKLY:
                List<String> names = new ArrayList<String>();
                // With no days, the start's own weekday is used, so a Tuesday start at 09:30:00
                // gives "0 30 9 ? * TUE"; given days are put in Sunday-to-Saturday order.
                for (Integer day : days.isEmpty() ? Collections.singletonList(start.get(Calendar.DAY_OF_WEEK)) : sorted(days)) {
                    names.add(DAYS[day - 1]);
                }
                return time + " ? * " + StringUtils.join(names, ",");
            case MONTHLY:
                return time + " " + start.get(Calendar.DAY_OF_MONTH) + " * ?";
            case YEARLY:
                // Calendar months count from 0 and cron months from 1, hence the +1.
                return time + " " + start.get(Calendar.DAY_OF_MONTH) + " " + (start.get(Calendar.MONTH) + 1) + " ?";
            // DOES_NOT_REPEAT, CUSTOM and any unknown number build no cron.
            default:
                return null;
        }
    }

    /**
     * Same fallback as buildCronValue, except that a missing start date uses today's weekday.
     */
    private List<Integer> weeklyDays() {
        if (!repeatsOn.isEmpty()) {
            return sorted(repeatsOn);
        }
        Calendar start = Calendar.getInstance();
        start.setTime(startsOnDate != null ? startsOnDate : new Date());
        return Collections.singletonList(start.get(Calendar.DAY_OF_WEEK));
    }

    /**
     * Returns the days in Sunday-to-Saturday order, dropping duplicates and numbers outside 1 to
     * 7.
     */
    private static List<Integer> sorted(List<Integer> days) {
        List<Integer> result = new ArrayList<Integer>();
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            if (days.contains(day)) {
                result.add(day);
            }
        }
        return result;
    }

    /** The days named in a day-of-week list ("MON,WED"), null if it is not such a list. */
    private static List<Integer> parseDays(String field) {
        List<Integer> days = new ArrayList<Integer>();
        // Names match ignoring case; any part that is not a day name, such as a number or a range,
        // makes the whole field null.
        for (String name : field.split(",")) {
            int index = indexOf(DAYS, name);
            if (index < 0) {
                return null;
            }
            days.add(index + 1);
        }
        return days;
    }

    /**
     * Linear, case-insensitive search; -1 when the name is absent.
     */
    private static int indexOf(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    public Date getStartsOnDate() {
        return startsOnDate;
    }

    public void setStartsOnDate(Date startsOnDate) {
        this.startsOnDate = startsOnDate;
    }

    public Date getEndsOnDate() {
        return endsOnDate;
    }

    public void setEndsOnDate(Date endsOnDate) {
        this.endsOnDate = endsOnDate;
    }

    public int getRepeatType() {
        return repeatType;
    }

    public void setRepeatType(int repeatType) {
        this.repeatType = repeatType;
    }

    /**
     * Returns the live list, so changes to it alter the next cron built.
     */
    public List<Integer> getRepeatsOn() {
        return repeatsOn;
    }

    public void setRepeatsOn(List<Integer> repeatsOn) {
        // Takes a copy and turns null into an empty list, so later changes to the caller's list
        // have no effect here.
        this.repeatsOn = repeatsOn != null ? new ArrayList<Integer>(repeatsOn) : new ArrayList<Integer>();
    }

    /**
     * The fields of a Quartz cron expression: values, ranges, steps, lists, names, '*' and '?', and
     * 'L' (last day of the month), 'nL' (last given week day) and 'n#k' (k-th given week day).
     */
    private static final class CronFields {

        /**
         * Each set is indexed by the field value itself: seconds and minutes 0 to 59, hours 0 to
         * 23, months 1 to 12, days of month 1 to 31, weekdays 1 to 7.
         */
        private final BitSet seconds;
        private final BitSet minutes;
        private final BitSet hours;
        private final BitSet months;
        /**
         * Null when the cron has no year field, meaning any year.
         */
        private final BitSet years;
        /**
         * Either daysOfMonth or lastDayOfMonth gives the day of month, and one of daysOfWeek,
         * lastDayOfWeek and nthDayOfWeek gives the day of week; a zero in lastDayOfWeek or
         * nthDayOfWeek means that form is not in use.
         */
        private BitSet daysOfMonth;
        private BitSet daysOfWeek;
        private boolean lastDayOfMonth;
        private int lastDayOfWeek;
        private int nthDayOfWeek;
        private int nth;

        CronFields(String cron) {
            // Upper-casing lets lower-case names and "l" match as well.
            String[] fields = cron.trim().toUpperCase(Locale.ENGLISH).split("\\s+");
            if (fields.length < 6 || fields.length > 7) {
                throw new IllegalArgumentException("Invalid cron expression [" + cron + "]");
            }
            seconds = parse(fields[0], 0, 59, null, cron);
            minutes = parse(fields[1], 0, 59, null, cron);
            hours = parse(fields[2], 0, 23, null, cron);
            months = parse(fields[4], 1, 12, MONTHS, cron);
            // Only years 1970 to 2199 are accepted; others throw.
            years = fields.length == 7 ? parse(fields[6], 1970, 2199, null, cron) : null;
            // Only "L" on its own; forms such as "L-3" or "LW" go to parse and throw there.
            if (fields[3].equals("L")) {
                lastDayOfMonth = true;
            } else {
                daysOfMonth = parse(fields[3], 1, 31, null, cron);
            }
            String dow = fields[5];
            // For instance "6L" or "FRIL": the last Friday of the month.
            if (dow.matches("[1-7A-Z]{1,3}L")) {
                lastDayOfWeek = dayOfWeek(dow.substring(0, dow.length() - 1), cron);
            } else if (dow.matches("[1-7A-Z]{1,3}#[1-5]")) {
                nthDayOfWeek = dayOfWeek(dow.substring(0, dow.indexOf('#')), cron);
                nth = Integer.parseInt(dow.substring(dow.indexOf('#') + 1));
            } else {
                daysOfWeek = parse(dow, 1, 7, DAYS, cron);
            }
        }

        /**
         * Year, month, day of month and day of week must all match; "?" parses to every value, so
         * the field given as "?" never rules a day out.
         */
        boolean matchesDay(Calendar day) {
            int dayOfMonth = day.get(Calendar.DAY_OF_MONTH);
            int dayOfWeek = day.get(Calendar.DAY_OF_WEEK);
            int lastDay = day.getActualMaximum(Calendar.DAY_OF_MONTH);
            if (years != null && !years.get(day.get(Calendar.YEAR))) {
                return false;
            }
            if (!months.get(day.get(Calendar.MONTH) + 1)) {
                return false;
            }
            boolean dayOfMonthMatches = lastDayOfMonth ? dayOfMonth == lastDay : daysOfMonth.get(dayOfMonth);
            boolean dayOfWeekMatches;
            if (lastDayOfWeek > 0) {
                // No same weekday follows within the month: a Friday on day 24 of a 30-day month
                // matches, since 24 + 7 = 31 > 30.
                dayOfWeekMatches = dayOfWeek == lastDayOfWeek && dayOfMonth + 7 > lastDay;
            } else if (nthDayOfWeek > 0) {
                // The occurrence number in the month: days 1 to 7 are the first, 8 to 14 the
                // second, so day 10 gives (10 - 1) / 7 + 1 = 2.
                dayOfWeekMatches = dayOfWeek == nthDayOfWeek && (dayOfMonth - 1) / 7 + 1 == nth;
            } else {
                dayOfWeekMatches = daysOfWeek.get(dayOfWeek);
            }
            return dayOfMonthMatches && dayOfWeekMatches;
        }

        private static int dayOfWeek(String value, String cron) {
            return value(value, 1, 7, DAYS, cron);
        }

        /**
         * Each comma-separated part is a value, a range a-b, "*" or "?", optionally followed by
         * "/step", and all of them are added to one set.
         */
        private static BitSet parse(String field, int min, int max, String[] names, String cron) {
            BitSet values = new BitSet(max + 1);
            for (String part : field.split(",")) {
                int step = 1;
                String range = part;
                if (part.contains("/")) {
                    range = part.substring(0, part.indexOf('/'));
                    // A step must lie between 1 and the field maximum, so "/0" throws.
                    step = value(part.substring(part.indexOf('/') + 1), 1, max, null, cron);
                }
                int from;
                int to;
                if (range.equals("*") || range.equals("?")) {
                    from = min;
                    to = max;
                } else if (range.contains("-")) {
                    from = value(range.substring(0, range.indexOf('-')), min, max, names, cron);
                    to = value(range.substring(range.indexOf('-') + 1), min, max, names, cron);
                } else {
                    from = value(range, min, max, names, cron);
                    // A single value with a step runs to the maximum, so "5/15" in minutes gives
                    // 5, 20, 35 and 50.
                    to = part.contains("/") ? max : from;
                }
                // Wrap-around ranges such as "FRI-MON" throw instead of being split.
                if (from > to) {
                    throw new IllegalArgumentException("Unsupported range [" + part + "] in cron expression [" + cron + "]");
                }
                for (int value = from; value <= to; value += step) {
                    values.set(value);
                }
            }
            return values;
        }

        /**
         * A name gives its index plus one, digits parse as a number, anything else (an empty token
         * included) throws, and so does a result outside min to max.
         */
        private static int value(String text, int min, int max, String[] names, String cron) {
            int value;
            if (names != null && indexOf(names, text) >= 0) {
                value = indexOf(names, text) + 1;
            } else if (StringUtils.isNumeric(text)) {
                value = Integer.parseInt(text);
            } else {
                throw new IllegalArgumentException("Unsupported value [" + text + "] in cron expression [" + cron + "]");
            }
            if (value < min || value > max) {
                throw new IllegalArgumentException("Value [" + text + "] out of range in cron expression [" + cron + "]");
            }
            return value;
        }
    }
}
