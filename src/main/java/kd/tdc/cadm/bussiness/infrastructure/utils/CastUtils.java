/*
 * Unchecked casts of the loosely typed values that forms pass around (custom parameters, returned
 * data): a map, a set or a list whose elements are taken as the given type. Numbers given as other
 * number types or as text become Long where Long is asked for. Null gives an empty collection.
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

    @SuppressWarnings("unchecked")
    public static <K> Map<K, Object> castMap(Object value, Class<K> keyType) {
        return value instanceof Map ? (Map<K, Object>) value : new HashMap<>();
    }

    public static <T> Set<T> castSet(Object value, Class<T> type) {
        return new LinkedHashSet<>(castList(value, type));
    }

    public static <T> List<T> castList(Object value, Class<T> type) {
        List<T> list = new ArrayList<>();
        if (value instanceof Collection) {
            for (Object element : (Collection<?>) value) {
                list.add(cast(element, type));
            }
        }
        return list;
    }

    private static <T> T cast(Object element, Class<T> type) {
        if (type == Long.class && element != null && !(element instanceof Long)) {
            return type.cast(element instanceof Number ? ((Number) element).longValue() : Long.valueOf(element.toString()));
        }
        return type.cast(element);
    }
}
