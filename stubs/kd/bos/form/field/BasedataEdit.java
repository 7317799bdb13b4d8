/*
 * Stand-in for the host platform's base data field control. click() opens its selection list
 * (recorded as the view action "showF7 key"); beforeF7Select(...) fires the listeners as the host
 * does before that list opens, and gives the event back with its filters.
 */
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends Control {

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    @Override
    public void click() {
        BeforeF7SelectEvent event = beforeF7Select();
        if (!event.isCancel() && getView() instanceof kd.bos.stub.StandInView) {
            ((kd.bos.stub.StandInView) getView()).actions().add("showF7 " + getKey());
        }
    }

    public BeforeF7SelectEvent beforeF7Select() {
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this,
            getView().getModel().getDataEntityType().getProperty(getKey()));
        for (BeforeF7SelectListener listener : listeners(BeforeF7SelectListener.class)) {
            listener.beforeF7Select(event);
        }
        return event;
    }
}
