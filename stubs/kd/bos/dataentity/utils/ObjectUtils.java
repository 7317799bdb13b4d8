/*
 * Stand-in for the host platform's object helpers.
 */
package kd.bos.dataentity.utils;

import kd.hr.hbp.common.util.HRObjectUtils;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    public static boolean isEmpty(Object obj) {
        return HRObjectUtils.isEmpty(obj);
    }
}
