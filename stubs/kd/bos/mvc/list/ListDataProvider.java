/*
 * Stand-in for the host platform's list data provider: getData gives a page of the rows the list
 * query found (the stand-in view hands them over before asking).
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ListDataProvider {

    private String entity = "";
    private List<DynamicObject> rows = new ArrayList<>();

    /** The rows of the list query, for the stand-in view. */
    public void setQueryResult(String entity, List<DynamicObject> rows) {
        this.entity = entity;
        this.rows = rows;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        int from = Math.min(Math.max(start, 0), rows.size());
        int to = Math.min(from + Math.max(limit, 0), rows.size());
        return new DynamicObjectCollection(new DynamicObjectType(entity), null, rows.subList(from, to));
    }
}
