/*
 * Stand-in for the HR platform's array helpers.
 */
package kd.hr.hbp.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class HRArrayUtils {

    private HRArrayUtils() {
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNotEmpty(Object[] array) {
        return !isEmpty(array);
    }

    public static List<Object> objects2ArrayList(Object[] array) {
        return array == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(array));
    }
}
