/*
 * Stand-in for the HR platform's date helpers.
 */
package kd.hr.hbp.common.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public final class HRDateTimeUtils {

    private HRDateTimeUtils() {
    }

    private static LocalDate day(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    public static int getYear(Date date) {
        return day(date).getYear();
    }

    /** Whether the day of {@code date} comes after the day of {@code other}; false when either is null. */
    public static boolean dayAfter(Date date, Date other) {
        return date != null && other != null && day(date).isAfter(day(other));
    }
}
