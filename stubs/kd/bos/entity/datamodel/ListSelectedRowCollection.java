/*
 * Stand-in for the host platform's selected list rows.
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Collection;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    private static final long serialVersionUID = 1L;

    public ListSelectedRowCollection() {
    }

    public ListSelectedRowCollection(Collection<ListSelectedRow> rows) {
        super(rows);
    }

    public ListSelectedRowCollection getBillListSelectedRowCollection() {
        return this;
    }

    public Object[] getPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
    }

    public String[] getBillNos() {
        return stream().map(ListSelectedRow::getBillNo).toArray(String[]::new);
    }
}
