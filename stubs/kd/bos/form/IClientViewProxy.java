/*
 * Stand-in for the host platform's client proxy: actions sent to the browser, recorded here.
 */
package kd.bos.form;

public interface IClientViewProxy {

    void invokeControlMethod(String key, String method, Object... args);

    void addAction(String action, Object param);

    void setEntryProperty(String key, String property, Object value);
}
