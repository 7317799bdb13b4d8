/*
 * Stand-in for the HR platform's data service of one entity, over the stand-in store: query gives
 * whole objects (copies), queryOriginal* flat rows of the selected fields, save* stores.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(new DynamicObjectType(entityName));
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return query(selectProperties, filters, null);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBy) {
        return Store.get().query(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    /** The object with the primary key, or the first that matches a QFilter or QFilter[]. */
    public DynamicObject queryOne(String selectProperties, Object pkOrFilters) {
        QFilter[] filters = pkOrFilters instanceof QFilter[] ? (QFilter[]) pkOrFilters
            : pkOrFilters instanceof QFilter ? new QFilter[]{(QFilter) pkOrFilters}
            : new QFilter[]{new QFilter("id", "=", DynamicObject.longOf(pkOrFilters))};
        DynamicObject[] rows = query(selectProperties, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject[] queryOriginalArray(String selectProperties, QFilter[] filters) {
        return queryOriginalArray(selectProperties, filters, null);
    }

    public DynamicObject[] queryOriginalArray(String selectProperties, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = Store.get().query(entityName, filters, orderBy);
        return Store.flat(rows, selectProperties, filters).toArray(new DynamicObject[0]);
    }

    public boolean isExists(QFilter[] filters) {
        return !Store.get().query(entityName, filters, null).isEmpty();
    }

    public Object saveOne(DynamicObject obj) {
        return Store.get().save(obj);
    }

    public Object[] save(DynamicObject[] objs) {
        Object[] ids = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            ids[i] = Store.get().save(objs[i]);
        }
        return ids;
    }
}
