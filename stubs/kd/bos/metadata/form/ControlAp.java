/*
 * Stand-in for the host platform's control layout: a key and a name; a flex panel layout
 * (FlexPanelAp) also holds its child layouts.
 */
package kd.bos.metadata.form;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.container.FlexPanelAp;

public class ControlAp<T> {

    private String key;
    private LocaleString name;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    /** A layout from its forms.json spec {key, name, type, items}. */
    @SuppressWarnings("unchecked")
    public static ControlAp<?> of(Map<String, Object> spec) {
        ControlAp<?> ap = "FlexPanelAp".equals(spec.get("type")) ? new FlexPanelAp() : new ControlAp<>();
        ap.setKey(String.valueOf(spec.get("key")));
        ap.setName(new LocaleString(spec.get("name") == null ? null : spec.get("name").toString()));
        if (ap instanceof FlexPanelAp && spec.get("items") instanceof List) {
            ((List<Map<String, Object>>) spec.get("items")).forEach(item -> ((FlexPanelAp) ap).getItems().add(of(item)));
        }
        return ap;
    }
}
