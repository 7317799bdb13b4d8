/*
 * Stand-in for the HR platform's collection helpers.
 */
package kd.hr.hbp.common.util;

import java.util.Collection;

public final class HRCollUtil {

    private HRCollUtil() {
    }

    public static boolean isNotEmpty(Collection<?> coll) {
        return coll != null && !coll.isEmpty();
    }
}
