/*
 * Stand-in for the host platform's embedded form control: showForm shows its form again in the
 * panel (counted in state() as "shown").
 */
package kd.bos.form.control.embedform;

import kd.bos.form.control.Control;

public class EmbedForm extends Control {

    public void showForm() {
        state().merge("shown", 1, (a, b) -> (Integer) a + (Integer) b);
    }
}
