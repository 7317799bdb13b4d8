/*
 * Stand-in for the HR platform's immutable list factory.
 */
package kd.hr.hbp.common.util.guava;

import java.util.List;

import com.google.common.collect.ImmutableList;

public final class ImmutableListUtil {

    private ImmutableListUtil() {
    }

    @SafeVarargs
    public static <E> List<E> of(E... elements) {
        return ImmutableList.copyOf(elements);
    }
}
