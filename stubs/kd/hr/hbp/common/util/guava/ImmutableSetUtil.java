/*
 * Stand-in for the HR platform's immutable set helper, on guava.
 */
package kd.hr.hbp.common.util.guava;

import java.util.Set;

import com.google.common.collect.ImmutableSet;

public final class ImmutableSetUtil {

    private ImmutableSetUtil() {
    }

    @SafeVarargs
    public static <T> Set<T> of(T... items) {
        return ImmutableSet.copyOf(items);
    }
}
