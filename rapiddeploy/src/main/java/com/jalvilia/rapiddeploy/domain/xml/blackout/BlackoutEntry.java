/*
 * A blackout definition that expands into concrete periods. getBlackoutPeriods shifts the original
 * start and end by whole days, weeks, months or years per occurrence until the window or the
 * recurrence end date is passed, and wraps each occurrence in a BlackoutPeriod. Identity, ordering
 * and hashing use the name alone, which update never changes.
 */
package com.jalvilia.rapiddeploy.domain.xml.blackout;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * A named blackout window (start to end), optionally repeated DAILY, WEEKLY, MONTHLY or YEARLY until the recurrence end
 * date, that applies to a project group and an environment type (blank: all).
 */
@XmlRootElement(name = "blackoutEntry")
@XmlAccessorType(XmlAccessType.FIELD)
public class BlackoutEntry implements Serializable, Comparable<BlackoutEntry> {

    private static final long serialVersionUID = 1L;

    private String name;
    private Date startDate;
    private Date endDate;
    private String recurrenceValue;
    private Date recurrenceEndDate;
    private String projectGroup;
    private String envType;
    private boolean enabled;

    /**
     * No-argument constructor for JAXB, which fills the fields directly when reading the blackout
     * file.
     */
    BlackoutEntry() {
    }

    public BlackoutEntry(String name, Date startDate, Date endDate, String recurrenceValue, Date recurrenceEndDate,
            String projectGroup, String envType, boolean enabled) {
        this.name = name;
        update(startDate, endDate, recurrenceValue, recurrenceEndDate, projectGroup, envType, enabled);
    }

    void update(Date startDate, Date endDate, String recurrenceValue, Date recurrenceEndDate, String projectGroup,
            String envType, boolean enabled) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.recurrenceValue = recurrenceValue;
        this.recurrenceEndDate = recurrenceEndDate;
        this.projectGroup = projectGroup;
        this.envType = envType;
        this.enabled = enabled;
    }

    /** The periods of this entry from its first occurrence up to the given date. */
    public Collection<BlackoutPeriod> getBlackoutPeriods(Date toDate) {
        return getBlackoutPeriods(startDate, toDate);
    }

    /** The periods of this entry that overlap [fromDate, toDate]. */
    public Collection<BlackoutPeriod> getBlackoutPeriods(Date fromDate, Date toDate) {
        List<BlackoutPeriod> periods = new ArrayList<>();
        // An entry missing either date yields an empty list rather than failing.
        if (startDate == null || endDate == null) {
            return periods;
        }
        int field = recurrenceField();
        // Each occurrence shifts the original dates by occurrence units rather than shifting the
        // previous occurrence, so monthly clamping does not drift: a start on the 31st lands on
        // the last day of a shorter month, and two months on it is the 31st again where that month
        // has one.
        for (int occurrence = 0;; occurrence++) {
            Date start = shift(startDate, field, occurrence);
            // The first occurrence is always tried even when it lies after recurrenceEndDate.
            // Example: DAILY from day 1 22:00 to 23:00 with range day 3 00:00 to day 4 12:00 skips
            // occurrences 0 and 1 as ending too early, adds occurrence 2, and stops at occurrence
            // 3, which starts after toDate.
            if (start.after(toDate) || (occurrence > 0 && recurrenceEndDate != null && start.after(recurrenceEndDate))) {
                break;
            }
            Date end = shift(endDate, field, occurrence);
            // Keeps a period that ends exactly at fromDate; a null fromDate keeps every occurrence
            // up to toDate.
            if (fromDate == null || !end.before(fromDate)) {
                periods.add(new BlackoutPeriod(this, start, end));
            }
            if (field < 0) {
                break;
            }
        }
        return periods;
    }

    private int recurrenceField() {
        // trimToEmpty turns null into an empty string, so the switch never sees null. Matching
        // ignores case and surrounding spaces, and any other text means no recurrence.
        switch (StringUtils.upperCase(StringUtils.trimToEmpty(recurrenceValue))) {
            case "DAILY":
                return Calendar.DAY_OF_MONTH;
            case "WEEKLY":
                return Calendar.WEEK_OF_YEAR;
            case "MONTHLY":
                return Calendar.MONTH;
            case "YEARLY":
                return Calendar.YEAR;
            default:
                return -1;
        }
    }

    private static Date shift(Date date, int field, int amount) {
        if (field < 0 || amount == 0) {
            return date;
        }
        // Calendar uses the default time zone, so a DAILY shift keeps the wall-clock time across
        // daylight-saving changes.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(field, amount);
        return cal.getTime();
    }

    public String getName() {
        return name;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Date getRecurrenceEndDate() {
        return recurrenceEndDate;
    }

    public String getProjectGroup() {
        return projectGroup;
    }

    public String getEnvType() {
        return envType;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public int compareTo(BlackoutEntry other) {
        return StringUtils.compare(name, other.name);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof BlackoutEntry && Objects.equals(name, ((BlackoutEntry) obj).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }
}
