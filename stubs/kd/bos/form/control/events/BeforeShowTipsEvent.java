/*
 * Stand-in for the host platform's event before a field's tip form shows: the form's show
 * parameter, which a listener may replace, and a cancel flag.
 */
package kd.bos.form.control.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

public class BeforeShowTipsEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private FormShowParameter formshowParameter;
    private boolean cancel;

    public BeforeShowTipsEvent(Object source, FormShowParameter formshowParameter) {
        super(source);
        this.formshowParameter = formshowParameter;
    }

    public FormShowParameter getFormshowParameter() {
        return formshowParameter;
    }

    public void setFormshowParameter(FormShowParameter formshowParameter) {
        this.formshowParameter = formshowParameter;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
