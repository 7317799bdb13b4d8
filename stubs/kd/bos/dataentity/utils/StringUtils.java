/*
 * Stand-in for the host platform's string helpers (kd.bos.dataentity.utils).
 */
package kd.bos.dataentity.utils;

public class StringUtils {

    public static final String EMPTY = "";

    protected StringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }

    public static boolean equals(String a, String b) {
        return java.util.Objects.equals(a, b);
    }
}
