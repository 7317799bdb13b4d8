/*
 * Date helpers of the cadre app.
 */
package kd.tdc.cadm.bussiness.infrastructure.utils;

import java.time.ZoneId;
import java.util.Date;

public final class DateUtil {

    private DateUtil() {
    }

    /** Whether the day of the first date is after the day of the second. */
    public static boolean dayAfter(Date date, Date other) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate()
            .isAfter(other.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
    }
}
