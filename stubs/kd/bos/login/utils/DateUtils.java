/*
 * Stand-in for the host platform's date formatting: yyyy-MM-dd.
 */
package kd.bos.login.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateUtils {

    private DateUtils() {
    }

    public static String formatDate(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
