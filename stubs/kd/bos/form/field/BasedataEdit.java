/*
 * Stand-in for the host platform's reference (F7) field editor: plug-ins listen to its lookup.
 */
package kd.bos.form.field;

import kd.bos.form.field.events.BasedataEditListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    public void addBasedataEditListener(BasedataEditListener listener) {
        listeners.add(listener);
    }

    /** Limits the lookup to the rows the filter leaves. */
    public void setQFilter(QFilter filter) {
        state().put("qFilter", filter);
    }

    /** Whether the lookup being opened was asked for by a click on the field's lookup button. */
    public boolean isF7Click() {
        return Boolean.TRUE.equals(state().get("f7Click"));
    }

    /** The user clicks the field's lookup button. */
    @Override
    public void click() {
        ((kd.bos.stub.StandInView) getView()).f7(getKey(), "click");
    }
}
