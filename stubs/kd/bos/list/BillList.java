/*
 * Stand-in for the host platform's bill list embedded in a form. Its entity comes from the form
 * metadata ("BillList:entity"); rows() reads the rows the filter and the set filter listeners
 * leave, select(pk) does what the user does when picking a row.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class BillList extends Control {

    private QFilter filter;
    private ListSelectedRow selected;

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public void addSetFilterListener(SetFilterListener listener) {
        listeners.add(listener);
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selected;
    }

    public void select(Object pk) {
        selected = new ListSelectedRow(pk);
    }

    public List<DynamicObject> rows() {
        List<QFilter> filters = new ArrayList<>();
        if (filter != null) {
            filters.add(filter);
        }
        SetFilterEvent event = new SetFilterEvent(this, filters);
        listeners(SetFilterListener.class).forEach(l -> l.setFilter(event));
        return Store.get().query(String.valueOf(state().get("entity")), filters.toArray(new QFilter[0]), event.getOrderBy());
    }
}
