/*
 * Stand-in for the host platform's languages.
 */
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US, zh_TW;

    public static Lang from(String name) {
        return valueOf(name);
    }
}
