/*
 * Stand-in for the HR platform's dynamic object property helpers: id and name of a reference, null
 * safe.
 */
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public final class HRDyObjectPropUtil {

    private HRDyObjectPropUtil() {
    }

    public static Long getId(DynamicObject obj) {
        return obj == null ? 0L : obj.getLong("id");
    }

    public static String getName(DynamicObject obj) {
        return obj == null ? null : obj.getString("name");
    }

    public static String getString(DynamicObject obj, String field) {
        return obj == null ? null : obj.getString(field);
    }
}
