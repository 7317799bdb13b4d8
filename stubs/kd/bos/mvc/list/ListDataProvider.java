/*
 * Stand-in for the host platform's list data provider: reads the list's rows from the store with
 * the list's filters and order. The stand-in view sets that context before it asks for data.
 */
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class ListDataProvider {

    private String entity;
    private List<QFilter> filters;
    private String orderBy;

    /** Set by the stand-in view before getData. */
    public void setListContext(String entity, List<QFilter> filters, String orderBy) {
        this.entity = entity;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> rows = Store.get().query(entity, filters.toArray(new QFilter[0]), orderBy);
        DynamicObjectCollection data = new DynamicObjectCollection();
        rows.stream().skip(start).limit(limit).forEach(data::add);
        return data;
    }
}
