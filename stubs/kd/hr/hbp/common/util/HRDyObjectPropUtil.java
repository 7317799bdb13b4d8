/*
 * Stand-in for the HR platform's dynamic object helpers: the id of a reference, 0 for none.
 */
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public final class HRDyObjectPropUtil {

    private HRDyObjectPropUtil() {
    }

    public static long getId(DynamicObject obj) {
        return obj == null ? 0L : DynamicObject.longOf(obj.getPkValue());
    }
}
