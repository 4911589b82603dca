package com.jalvilia.rapiddeploy.domain.job;

import java.io.Serializable;
import java.util.Date;

/**
 * One run of a scheduled job, from its start for the event's length.
 */
public class JobCronEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Date startDate;
    private final Date endDate;

    public JobCronEvent(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    @Override
    public String toString() {
        return startDate + " - " + endDate;
    }
}
