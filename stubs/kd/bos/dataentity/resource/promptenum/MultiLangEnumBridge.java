/*
 * Stand-in for the host platform's multi-language text: one language here.
 */
package kd.bos.dataentity.resource.promptenum;

import java.io.Serializable;

public class MultiLangEnumBridge implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String description;

    public MultiLangEnumBridge(String description, String key, String project) {
        this.description = description;
        this.key = key;
    }

    private final String key;

    public String loadKDString() {
        return description;
    }

    public String getKey() {
        return key;
    }
}
