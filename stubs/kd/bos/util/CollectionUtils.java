/*
 * Stand-in for the host platform's collection helpers (kd.bos.util): the same as kd.bos.orm.util.
 */
package kd.bos.util;

public final class CollectionUtils extends kd.bos.orm.util.CollectionUtils {

    private CollectionUtils() {
    }
}
