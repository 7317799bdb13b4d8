/*
 * Casts of untyped values (close callback data, parameters) to typed collections.
 */
package kd.tdc.cadm.bussiness.infrastructure.utils;

import java.util.HashMap;
import java.util.Map;

public final class CastUtils {

    private CastUtils() {
    }

    /** The value as a map with keys of the given type; an empty map for null or a non-map. */
    @SuppressWarnings("unchecked")
    public static <K> Map<K, Object> castMap(Object value, Class<K> keyType) {
        return value instanceof Map ? (Map<K, Object>) value : new HashMap<>();
    }
}
