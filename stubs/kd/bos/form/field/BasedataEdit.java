/*
 * Stand-in for the host platform's base data field. A click tells the BeforeF7Select listeners,
 * then opens the F7 list of the field's base data with the filters they added.
 */
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends Control {

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    @Override
    public void click() {
        super.click();
        ListShowParameter lookup = new ListShowParameter();
        lookup.setFormId("bos_listf7");
        lookup.setLookUp(true);
        lookup.setBillFormId(view.getModel().getDataEntityType().refOf(key));
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, view.getModel().getDataEntityType().getProperty(key), lookup);
        listeners(BeforeF7SelectListener.class).forEach(l -> l.beforeF7Select(event));
        event.getCustomQFilters().forEach(lookup.getListFilterParameter()::setFilter);
        view.showForm(lookup);
    }
}
