/*
 * Casts the loosely typed values that forms hand back (return data, custom parameters).
 */
package kd.tdc.cadm.bussiness.infrastructure.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

    /** The value's elements as a set of the given type; an empty set for null or a non-collection. */
    public static <T> Set<T> castSet(Object value, Class<T> type) {
        return new LinkedHashSet<>(castList(value, type));
    }

    /**
     * The value's elements as a list of the given type; an empty list for null or a non-collection.
     * Where Long is asked for, other numbers are widened: ids come back as Integer from JSON.
     */
    public static <T> List<T> castList(Object value, Class<T> type) {
        List<T> list = new ArrayList<>();
        if (value instanceof Collection) {
            for (Object element : (Collection<?>) value) {
                list.add(type == Long.class && element instanceof Number ? type.cast(((Number) element).longValue())
                    : type.cast(element));
            }
        }
        return list;
    }
}
