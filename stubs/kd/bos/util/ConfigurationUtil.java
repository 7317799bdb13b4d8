/*
 * Stand-in for the host platform's configuration reader: system properties.
 */
package kd.bos.util;

public final class ConfigurationUtil {

    private ConfigurationUtil() {
    }

    public static String getString(String key) {
        return System.getProperty(key);
    }
}
