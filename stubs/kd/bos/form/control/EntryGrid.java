/*
 * Stand-in for the host platform's entry grid: hyperlink click listeners (kept apart from the
 * control's other listeners), fired by a click on a hyperlink cell. operationItems does the host's
 * part when a row of an operation column is drawn: it hands the row's buttons to the package data
 * listeners and returns them as they left. Cell click listeners get cellClick(row, field); the
 * cell styles and column properties set on it are kept in state(); its items are the editors of the
 * entry's fields, as forms.json lists them.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.stub.FormMeta;

public class EntryGrid extends Control {

    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    /** Fires a click on the hyperlink cell of the field in the row, as the host does. */
    public void hyperLinkClick(String fieldName, int row) {
        HyperLinkClickEvent event = new HyperLinkClickEvent(this, fieldName, row);
        new ArrayList<>(hyperLinkListeners).forEach(l -> l.hyperLinkClick(event));
    }

    /** Selects rows, as the user does. */
    public void selectRows(int... rows) {
        state().put("selectRows", rows.clone());
    }

    public int[] getSelectRows() {
        Object rows = state().get("selectRows");
        return rows == null ? new int[0] : ((int[]) rows).clone();
    }

    public void addPackageDataListener(PackageDataListener listener) {
        listeners.add(listener);
    }

    public List<OperationColItem> operationItems(String columnKey, DynamicObject row, String... operationKeys) {
        OperationColumn column = new OperationColumn();
        column.setKey(columnKey);
        List<OperationColItem> items = new ArrayList<>();
        for (String operationKey : operationKeys) {
            items.add(new OperationColItem(operationKey));
        }
        PackageDataEvent event = new PackageDataEvent(column, row, items);
        listeners(PackageDataListener.class).forEach(l -> l.packageData(event));
        return items;
    }

    public void addCellClickListener(CellClickListener listener) {
        listeners.add(listener);
    }

    /** Fires a click on the cell of the field in the row, as the host does. */
    public void cellClick(int row, String fieldKey) {
        CellClickEvent event = new CellClickEvent(this, row, fieldKey);
        listeners(CellClickListener.class).forEach(l -> l.cellClick(event));
    }

    @SuppressWarnings("unchecked")
    public void setCellStyle(List<CellStyle> styles) {
        ((List<CellStyle>) state().computeIfAbsent("cellStyles", k -> new ArrayList<CellStyle>())).addAll(styles);
    }

    public void setColumnProperty(String fieldKey, String property, Object value) {
        state().put("column#" + fieldKey + "#" + property, value);
    }

    /** The editors of the entry's fields. */
    public List<Control> getItems() {
        List<Control> items = new ArrayList<>();
        java.util.Map<String, Object> fields = FormMeta.fieldsOf(getView().getEntityId() + "." + getKey());
        if (fields != null) {
            fields.keySet().forEach(field -> items.add(getView().getControl(field)));
        }
        return items;
    }
}
