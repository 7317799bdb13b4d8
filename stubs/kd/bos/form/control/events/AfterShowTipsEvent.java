/*
 * Stand-in for the host platform's event after a field's tip form has shown.
 */
package kd.bos.form.control.events;

import java.util.EventObject;

public class AfterShowTipsEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public AfterShowTipsEvent(Object source) {
        super(source);
    }
}
