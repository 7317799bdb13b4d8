/*
 * Stand-in for the host platform's control: a key on a view, the listeners that plug-ins register
 * on it, and what was set on it (kept in state() for a reader of the page).
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Control {

    protected String key;
    protected IFormView view;
    protected final List<Object> listeners = new ArrayList<>();
    private final Map<String, Object> state = new LinkedHashMap<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** What the plug-ins set on this control, by name. */
    public Map<String, Object> state() {
        return state;
    }

    public void addClickListener(ClickListener listener) {
        listeners.add(listener);
    }

    public void addItemClickListener(ItemClickListener listener) {
        listeners.add(listener);
    }

    /** Every listener of the given type registered on this control. */
    @SuppressWarnings("unchecked")
    public <T> List<T> listeners(Class<T> type) {
        List<T> out = new ArrayList<>();
        listeners.stream().filter(type::isInstance).forEach(l -> out.add((T) l));
        return out;
    }

    /** Fires a click to the click listeners, as the host does when the user clicks. */
    public void click() {
        listeners(ClickListener.class).forEach(l -> l.click(new EventObject(this)));
    }

    /** Fires an item click to the item click listeners. */
    public void itemClick(String itemKey, String operationKey) {
        ItemClickEvent event = new ItemClickEvent(this, itemKey, operationKey);
        listeners(ItemClickListener.class).forEach(l -> l.itemClick(event));
    }

    public void setVisible(String tag, boolean visible) {
        state.put("visible", visible);
    }

    public void setCaption(Object caption) {
        state.put("caption", caption);
    }

    public void setMustInput(boolean mustInput) {
        state.put("mustInput", mustInput);
    }

    public void setEnable(String tag, boolean enable, int row) {
        state.put("enable", enable);
    }
}
