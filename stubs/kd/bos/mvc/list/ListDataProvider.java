/*
 * Stand-in for the host platform's list data provider: getData returns the rows the list read from
 * the store; a plug-in's subclass may change them before they are shown.
 */
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ListDataProvider {

    private List<DynamicObject> rows;

    /** Called by the stand-in list with the rows it read. */
    public void setRows(List<DynamicObject> rows) {
        this.rows = rows;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection data = new DynamicObjectCollection();
        for (int i = Math.max(0, start); rows != null && i < rows.size() && i < start + limit; i++) {
            data.add(rows.get(i));
        }
        return data;
    }
}
