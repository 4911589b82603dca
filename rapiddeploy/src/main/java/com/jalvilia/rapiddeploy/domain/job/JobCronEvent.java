/*
 * Holds the start time of one scheduled run in a final field; toString prints that date, or the
 * text "null" when none was given.
 */
package com.jalvilia.rapiddeploy.domain.job;

import java.io.Serializable;
import java.util.Date;

/**
 * One run of a scheduled job: when it starts.
 */
public class JobCronEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Date startDate;

    public JobCronEvent(Date startDate) {
        this.startDate = startDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    @Override
    public String toString() {
        return String.valueOf(startDate);
    }
}
