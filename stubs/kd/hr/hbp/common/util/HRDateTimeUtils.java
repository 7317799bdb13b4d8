/*
 * Stand-in for the HR platform's date helper: day comparison and truncation to the day.
 */
package kd.hr.hbp.common.util;

import java.util.Calendar;
import java.util.Date;

public final class HRDateTimeUtils {

    private HRDateTimeUtils() {
    }

    /** The date at 00:00:00.000 of its day. */
    public static Date truncateDate(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** Whether the first date falls on a later day than the second. */
    public static boolean dayAfter(Date date, Date other) {
        return truncateDate(date).after(truncateDate(other));
    }
}
