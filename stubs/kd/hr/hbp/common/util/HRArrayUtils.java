/*
 * Stand-in for the HR platform's array helper.
 */
package kd.hr.hbp.common.util;

public final class HRArrayUtils {

    private HRArrayUtils() {
    }

    public static boolean isNotEmpty(Object[] array) {
        return array != null && array.length > 0;
    }
}
