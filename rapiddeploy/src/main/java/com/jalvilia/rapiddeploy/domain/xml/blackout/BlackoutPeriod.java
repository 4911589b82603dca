/*
 * A single dated occurrence produced by BlackoutEntry.getBlackoutPeriods: it copies the entry's
 * name, project group and environment type and holds the shifted dates. Periods sort by start,
 * then end, then name, and equality and hashing follow that same key.
 */
package com.jalvilia.rapiddeploy.domain.xml.blackout;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * One occurrence of a {@link BlackoutEntry}: the dates it covers and the project group and environment type it applies to.
 */
public class BlackoutPeriod implements Serializable, Comparable<BlackoutPeriod> {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final Date startDate;
    private final Date endDate;
    private final String projectGroup;
    private final String envType;

    public BlackoutPeriod(BlackoutEntry entry, Date startDate, Date endDate) {
        // Copied at construction, so later edits to the entry do not change periods already built.
        this.name = entry.getName();
        this.startDate = startDate;
        this.endDate = endDate;
        this.projectGroup = entry.getProjectGroup();
        this.envType = entry.getEnvType();
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getProjectGroup() {
        return projectGroup;
    }

    public String getEnvType() {
        return envType;
    }

    public String getDescription() {
        // A new formatter per call avoids sharing a SimpleDateFormat, whose internal calendar is
        // mutable, and dates print in the default time zone. The result reads Blackout [name] from
        // start to end, with the project group and environment type parts added only when they are
        // not blank.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        StringBuilder description = new StringBuilder("Blackout [").append(name).append("] from ")
                .append(format.format(startDate)).append(" to ").append(format.format(endDate));
        if (StringUtils.isNotBlank(projectGroup)) {
            description.append(", project group [").append(projectGroup).append("]");
        }
        if (StringUtils.isNotBlank(envType)) {
            description.append(", environment type [").append(envType).append("]");
        }
        return description.toString();
    }

    @Override
    public int compareTo(BlackoutPeriod other) {
        int result = startDate.compareTo(other.startDate);
        if (result == 0) {
            result = endDate.compareTo(other.endDate);
        }
        return result != 0 ? result : StringUtils.compare(name, other.name);
    }

    @Override
    public boolean equals(Object obj) {
        // Equal exactly when compareTo returns 0, which keeps sorted sets and equals in agreement.
        return obj instanceof BlackoutPeriod && compareTo((BlackoutPeriod) obj) == 0;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields compareTo uses.
        return Objects.hash(startDate, endDate, name);
    }
}
