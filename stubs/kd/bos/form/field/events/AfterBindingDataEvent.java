/*
 * Stand-in for the host platform's event after a base data field is bound: its display text.
 */
package kd.bos.form.field.events;

import java.util.EventObject;

public class AfterBindingDataEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private Object displayProp;

    public AfterBindingDataEvent(Object source) {
        super(source);
    }

    public void setDisplayProp(Object displayProp) {
        this.displayProp = displayProp;
    }

    public Object getDisplayProp() {
        return displayProp;
    }
}
