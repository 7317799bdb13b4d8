/*
 * Stand-in for the HR platform's date helpers. Day comparisons ignore the time of day; the system
 * max date is 2999-12-31.
 */
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class HRDateTimeUtils {

    private static final String MAX_DATE = "2999-12-31";

    private HRDateTimeUtils() {
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static Date parseDate(String text, String pattern) throws ParseException {
        return text == null ? null : new SimpleDateFormat(pattern).parse(text);
    }

    public static Date parseDate(String text) throws ParseException {
        return parseDate(text, text != null && text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
    }

    /** Parses a date the code itself wrote, which cannot fail. */
    private static Date parseOwn(String text) {
        try {
            return parseDate(text, "yyyy-MM-dd");
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static Date truncateDate(Date date) {
        return date == null ? null : parseOwn(format(date, "yyyy-MM-dd"));
    }

    /** Whether the first day is after the second. */
    public static boolean dayAfter(Date a, Date b) {
        return truncateDate(a).after(truncateDate(b));
    }

    /** Whether the first day is before the second. */
    public static boolean dayBefore(Date a, Date b) {
        return truncateDate(a).before(truncateDate(b));
    }

    public static boolean dayEquals(Date a, Date b) {
        return a != null && b != null && truncateDate(a).equals(truncateDate(b));
    }

    public static Date getSysMaxDate() {
        return parseOwn(MAX_DATE);
    }

    public static String getSysMaxDateStr() {
        return MAX_DATE;
    }

    public static int getYear(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }

    public static Date addYear(Date date, int years) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.YEAR, years);
        return calendar.getTime();
    }
}
