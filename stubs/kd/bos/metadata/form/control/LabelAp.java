/*
 * Stand-in for the host platform's label metadata.
 */
package kd.bos.metadata.form.control;

import kd.bos.form.control.Label;
import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp<Label> {

    public void setFontSize(int fontSize) {
        props.put("fontSize", fontSize);
    }

    public void setForeColor(String foreColor) {
        props.put("foreColor", foreColor);
    }

    @Override
    protected Label newControl() {
        return new Label();
    }

    @Override
    public kd.bos.form.control.Control buildRuntimeControl() {
        Label label = (Label) super.buildRuntimeControl();
        label.setText(getName() == null ? null : getName().toString());
        return label;
    }
}
