/*
 * Stand-in for the host platform's list control inside a form. forms.json names the entity it
 * lists under the form's "lists" (control key to entity). rows() reads that entity from the store
 * with the filter set on the control and those its set-filter listeners add, in its order;
 * select(pk) does what the user does when picking a row. Its hyperlink click listeners are kept
 * apart from its other listeners, so a plug-in listening to both hears a click once.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.FormMeta;
import kd.bos.stub.Store;

public class BillList extends Control {

    private QFilter filter;
    private String orderBy;
    private ListSelectedRow selected;
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

    public void addSetFilterListener(SetFilterListener listener) {
        listeners.add(listener);
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        if (selected != null) {
            rows.add(selected);
        }
        return rows;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    /** Fires a click on the hyperlink cell of the field in the selected row, as the host does. */
    public void hyperLinkClick(String fieldName) {
        HyperLinkClickEvent event = new HyperLinkClickEvent(this, fieldName, 0);
        new ArrayList<>(hyperLinkListeners).forEach(l -> l.hyperLinkClick(event));
    }

    public void addPackageDataListener(PackageDataListener listener) {
        listeners.add(listener);
    }

    /** The items of the operation column for the row, as the package-data listeners leave them. */
    public List<OperationColItem> operationItems(String columnKey, DynamicObject row, String... operationKeys) {
        List<OperationColItem> items = new ArrayList<>();
        for (String operationKey : operationKeys) {
            items.add(new OperationColItem(operationKey));
        }
        PackageDataEvent event = new PackageDataEvent(new ListOperationColumnDesc(columnKey), row, items);
        listeners(PackageDataListener.class).forEach(l -> l.packageData(event));
        return items;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selected;
    }

    /** The user picks the row pk. */
    public void select(Object pk) {
        selected = new ListSelectedRow(pk);
    }

    /** The rows the list shows now. */
    public List<DynamicObject> rows() {
        List<QFilter> filters = new ArrayList<>();
        if (filter != null) {
            filters.add(filter);
        }
        SetFilterEvent event = new SetFilterEvent(this, filters);
        event.setOrderBy(orderBy);
        listeners(SetFilterListener.class).forEach(l -> l.setFilter(event));
        Object lists = FormMeta.form(view.getFormId()).get("lists");
        Object entity = lists instanceof Map ? ((Map<?, ?>) lists).get(key) : null;
        return Store.get().query(String.valueOf(entity), filters.toArray(new QFilter[0]), event.getOrderBy());
    }
}
