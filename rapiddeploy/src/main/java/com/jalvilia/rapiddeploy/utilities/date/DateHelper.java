package com.jalvilia.rapiddeploy.utilities.date;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/**
 * Differences between dates in calendar units (the system time zone).
 */
public class DateHelper {

    /**
     * Number of hour boundaries crossed from {@code from} to {@code to}.
     */
    public static int hoursDifference(Date from, Date to) {
        // Truncating both ends to the hour counts boundaries crossed: 10:59 to 11:01 gives 1,
        // 10:01 to 10:59 gives 0. The result is negative when to is earlier.
        return (int) ChronoUnit.HOURS.between(toLocal(from).truncatedTo(ChronoUnit.HOURS), toLocal(to).truncatedTo(ChronoUnit.HOURS));
    }

    /**
     * Number of days from the day of {@code from} to the day of {@code to}.
     */
    public static int daysDifference(Date from, Date to) {
        return (int) ChronoUnit.DAYS.between(toLocal(from).toLocalDate(), toLocal(to).toLocalDate());
    }

    /**
     * Number of months from the month of {@code from} to the month of {@code to}.
     */
    public static int monthsDifference(Date from, Date to) {
        // Setting both days to 1 counts calendar months, so Jan 31 to Feb 1 gives 1 and Feb 1 to
        // Feb 28 gives 0.
        LocalDate a = toLocal(from).toLocalDate().withDayOfMonth(1);
        LocalDate b = toLocal(to).toLocalDate().withDayOfMonth(1);
        return (int) ChronoUnit.MONTHS.between(a, b);
    }

    /**
     * True when both are null or both hold the same instant (a {@code java.sql.Timestamp} and a
     * {@code Date} of the same time are equal).
     */
    public static boolean equals(Date a, Date b) {
        if (a == null || b == null) {
            // With a null side, true only when both are null.
            return a == b;
        }
        return a.getTime() == b.getTime();
    }

    private static LocalDateTime toLocal(Date date) {
        // A null date throws NullPointerException here.
        return LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
    }
}
