/*
 * Casts the loosely typed values that forms hand back (return data, custom parameters).
 */
package kd.tdc.cadm.bussiness.infrastructure.utils;

import java.util.HashMap;
import java.util.Map;

public final class CastUtils {

    private CastUtils() {
    }

    /** The value as a map with keys of the given type; an empty map for null or a non-map. */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> castMap(Object value, Class<K> keyType) {
        if (!(value instanceof Map)) {
            return new HashMap<>(16);
        }
        return (Map<K, V>) value;
    }
}
