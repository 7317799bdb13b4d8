/*
 * Stand-in for the host platform's table of entry values: field names and rows of values in that
 * order.
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

public class TableValueSetter {

    private final String[] fields;
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields = fields;
    }

    public void addRow(Object... values) {
        rows.add(values);
    }

    public String[] getFields() {
        return fields;
    }

    public int getCount() {
        return rows.size();
    }

    public Object getValue(int row, int field) {
        Object[] values = rows.get(row);
        return field < values.length ? values[field] : null;
    }
}
