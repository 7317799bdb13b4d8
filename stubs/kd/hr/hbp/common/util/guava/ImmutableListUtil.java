/*
 * Stand-in for the HR platform's immutable list helper, on guava.
 */
package kd.hr.hbp.common.util.guava;

import java.util.List;

import com.google.common.collect.ImmutableList;

public final class ImmutableListUtil {

    private ImmutableListUtil() {
    }

    @SafeVarargs
    public static <T> List<T> of(T... items) {
        return ImmutableList.copyOf(items);
    }
}
