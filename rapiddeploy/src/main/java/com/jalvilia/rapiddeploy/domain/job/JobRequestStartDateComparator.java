package com.jalvilia.rapiddeploy.domain.job;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders job requests by start date, oldest first; jobs never started come first.
 */
public class JobRequestStartDateComparator implements Comparator<JobRequest>, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public int compare(JobRequest first, JobRequest second) {
        // Null start dates sort before any date, and two nulls compare equal. The requests
        // themselves must not be null.
        if (first.getStartDate() == null) {
            return second.getStartDate() == null ? 0 : -1;
        }
        if (second.getStartDate() == null) {
            return 1;
        }
        return first.getStartDate().compareTo(second.getStartDate());
    }
}
