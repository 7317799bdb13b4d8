/*
 * Casts of the loosely typed values forms hand each other (return data, custom params).
 */
package kd.tdc.cadm.bussiness.infrastructure.utils;

import java.util.HashMap;
import java.util.Map;

public final class CastUtils {

    private CastUtils() {
    }

    /** The object as a map keyed by keyType, or an empty map when it is null or not a map. */
    @SuppressWarnings("unchecked")
    public static <K> Map<K, Object> castMap(Object obj, Class<K> keyType) {
        Map<K, Object> map = new HashMap<>();
        if (obj instanceof Map) {
            ((Map<Object, Object>) obj).forEach((k, v) -> map.put(keyType.cast(k), v));
        }
        return map;
    }
}
