/*
 * Stand-in for the host platform's base data field control. A click on it, or opening its lookup,
 * fires beforeF7Select to the listeners registered on it; the event is returned so a reader can
 * see the filters they added.
 */
package kd.bos.form.field;

import kd.bos.form.field.events.BasedataEditListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    public void addBasedataEditListener(BasedataEditListener listener) {
        listeners.add(listener);
    }

    /** Opens the lookup from the given source ("click" for a click on the field). */
    public BeforeF7SelectEvent lookup(String sourceMethod) {
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, key, sourceMethod);
        for (BeforeF7SelectListener listener : listeners(BeforeF7SelectListener.class)) {
            listener.beforeF7Select(event);
        }
        return event;
    }

    @Override
    public void click() {
        lookup("click");
    }
}
