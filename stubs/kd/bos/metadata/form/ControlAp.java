/*
 * Stand-in for the host platform's control metadata: a control described by key, name and
 * properties, that a plug-in builds at run time. createControl gives the description the client
 * gets (a map); buildRuntimeControl gives the control the view then finds by key.
 */
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;

public abstract class ControlAp<T extends Control> {

    private String key;
    private LocaleString name;
    private final List<ControlAp<?>> items = new ArrayList<>();
    protected final Map<String, Object> props = new LinkedHashMap<>();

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

    /** The child controls of a container. */
    public List<ControlAp<?>> getItems() {
        return items;
    }

    protected abstract T newControl();

    public Control buildRuntimeControl() {
        T control = newControl();
        control.setKey(key);
        control.state().putAll(props);
        if (control instanceof Container) {
            items.forEach(item -> ((Container) control).getItems().add(item.buildRuntimeControl()));
        }
        return control;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("key", key);
        control.put("type", getClass().getSimpleName());
        if (name != null) {
            control.put("name", name.toString());
        }
        control.putAll(props);
        if (!items.isEmpty()) {
            List<Map<String, Object>> children = new ArrayList<>();
            items.forEach(item -> children.add(item.createControl()));
            control.put("items", children);
        }
        return control;
    }
}
