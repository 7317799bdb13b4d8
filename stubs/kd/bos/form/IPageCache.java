/*
 * Stand-in for the host platform's page cache: strings kept for the life of the view.
 */
package kd.bos.form;

import java.util.Map;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);

    Map<String, String> getAll();

    default void batchRemove(java.util.List<String> keys) {
        keys.forEach(this::remove);
    }
}
