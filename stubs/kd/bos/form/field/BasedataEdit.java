/*
 * Stand-in for the host platform's reference (F7) field editor: plug-ins listen to its lookup.
 */
package kd.bos.form.field;

import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }
}
