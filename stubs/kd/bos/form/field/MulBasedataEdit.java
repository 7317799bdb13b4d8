/*
 * Stand-in for the host platform's multi-select base data field. A click opens the F7 list of the
 * field's base data (the list form forms.json registers for it); when that list closes returning
 * the picked rows (or ids), the field takes them and the AfterF7Select listeners are told.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;

public class MulBasedataEdit extends BasedataEdit {

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        listeners.add(listener);
    }

    @Override
    public void click() {
        super.click();
        ListShowParameter lookup = new ListShowParameter();
        lookup.setFormId("bos_listf7");
        lookup.setBillFormId(view.getModel().getDataEntityType().entryType(key).refOf("fbasedataid"));
        lookup.setCloseCallBack(new CloseCallBack(new IFormPlugin() {
            @Override
            public void setView(IFormView lookupView) {
                // the callback acts on the field's own view
            }

            @Override
            public void closedCallBack(ClosedCallBackEvent e) {
                picked(e.getReturnData());
            }
        }, key));
        view.showForm(lookup);
    }

    private void picked(Object data) {
        if (!(data instanceof Collection)) {
            return;
        }
        List<Object> ids = new ArrayList<>();
        for (Object row : (Collection<?>) data) {
            ids.add(row instanceof ListSelectedRow ? ((ListSelectedRow) row).getPrimaryKeyValue() : row);
        }
        view.getModel().setValue(key, ids.toArray());
        AfterF7SelectEvent event = new AfterF7SelectEvent(this);
        listeners(AfterF7SelectListener.class).forEach(l -> l.afterF7Select(event));
    }
}
