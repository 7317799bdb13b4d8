/*
 * Stand-in for the host platform's event fired for each list cell while the list packs its data: the
 * column (source), the row and the value to show.
 */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.list.column.ColumnDesc;

public class PackageDataEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient DynamicObject rowData;
    private Object formatValue;

    public PackageDataEvent(Object source, DynamicObject rowData, Object formatValue) {
        super(source);
        this.rowData = rowData;
        this.formatValue = formatValue;
    }

    /** The field key of the cell's column. */
    public String getColKey() {
        return getSource() instanceof ColumnDesc ? ((ColumnDesc) getSource()).getFieldKey() : null;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
    }
}
