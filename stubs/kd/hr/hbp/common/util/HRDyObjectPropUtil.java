/*
 * Stand-in for the HR platform's DynamicObject property helper: id, name and a named value of an
 * object that may be null.
 */
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public final class HRDyObjectPropUtil {

    private HRDyObjectPropUtil() {
    }

    /** The object's id, 0 for null. */
    public static long getId(DynamicObject obj) {
        return obj == null ? 0L : obj.getLong("id");
    }

    /** The object's name, null for null. */
    public static String getName(DynamicObject obj) {
        return getString(obj, "name");
    }

    public static String getString(DynamicObject obj, String prop) {
        return obj == null ? null : obj.getString(prop);
    }
}
