/*
 * Stand-in for the host platform's selected list row.
 */
package kd.bos.entity.datamodel;

import java.io.Serializable;

public class ListSelectedRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object primaryKeyValue;
    private String billNo;
    private int rowKey;

    public ListSelectedRow() {
    }

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public void setPrimaryKeyValue(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public int getRowKey() {
        return rowKey;
    }

    public void setRowKey(int rowKey) {
        this.rowKey = rowKey;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ListSelectedRow && kd.bos.dataentity.entity.DynamicObject.longOf(primaryKeyValue)
            == kd.bos.dataentity.entity.DynamicObject.longOf(((ListSelectedRow) other).primaryKeyValue);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(kd.bos.dataentity.entity.DynamicObject.longOf(primaryKeyValue));
    }
}
