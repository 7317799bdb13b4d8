/*
 * Date rules of the appointment release.
 */
package kd.tdc.cadm.bussiness.domain.nominate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class ReleaseValidateHelper {

    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    private ReleaseValidateHelper() {
    }

    /** The date to the second, as it is stored; null for null or a date that cannot be read back. */
    public static Date dateConvert(Date date) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(PATTERN);
        try {
            return format.parse(format.format(date));
        } catch (ParseException e) {
            return null;
        }
    }
}
