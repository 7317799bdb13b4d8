/*
 * Stand-in for the host platform's extension proxy: calls the registered replacements of an
 * extension point, or the default implementation when none is registered.
 */
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class PluginProxy<T> {

    private static final Map<String, List<Object>> REPLACEMENTS = new HashMap<>();

    private final T defaultImpl;
    private final String point;

    private PluginProxy(T defaultImpl, String point) {
        this.defaultImpl = defaultImpl;
        this.point = point;
    }

    public static <T> PluginProxy<T> create(T defaultImpl, Class<T> type, String point, Object filter) {
        return new PluginProxy<>(defaultImpl, point);
    }

    /** Registers a replacement for an extension point, as an installed extension does. */
    public static void register(String point, Object replacement) {
        REPLACEMENTS.computeIfAbsent(point, k -> new ArrayList<>()).add(replacement);
    }

    public static void clear() {
        REPLACEMENTS.clear();
    }

    @SuppressWarnings("unchecked")
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        List<Object> replacements = REPLACEMENTS.getOrDefault(point, new ArrayList<>());
        if (replacements.isEmpty()) {
            results.add(call.apply(defaultImpl));
        } else {
            replacements.forEach(r -> results.add(call.apply((T) r)));
        }
        return results;
    }
}
