/*
 * Stand-in for the host platform's operation column of a list, the source of its packageData event.
 */
package kd.bos.list.column;

import kd.bos.entity.list.column.ColumnDesc;

public class ListOperationColumnDesc extends ColumnDesc {

    public ListOperationColumnDesc(String key) {
        super(key);
    }

    public String getKey() {
        return getFieldKey();
    }
}
