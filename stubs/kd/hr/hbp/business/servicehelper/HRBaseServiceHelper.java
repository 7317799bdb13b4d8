/*
 * Stand-in for the HR platform's HRBaseServiceHelper: reads and writes one entity of the stand-in
 * store. query gives the matching rows; queryOriginalArray gives flat rows with the selected names
 * as keys (one row per element of a collection the selection reads through).
 */
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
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

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return query(selectProperties, filters, null);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBy) {
        return Store.get().query(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    /** The row with the primary key, or null. */
    public DynamicObject queryOne(String selectProperties, Object pk) {
        return Store.get().load(entityName, pk);
    }

    public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
        DynamicObject[] rows = query(selectProperties, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject[] queryOriginalArray(String selectProperties, QFilter[] filters) {
        List<DynamicObject> rows = Store.get().query(entityName, filters, null);
        return Store.flat(rows, selectProperties, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOriginalOne(String selectProperties, QFilter[] filters) {
        DynamicObject[] rows = queryOriginalArray(selectProperties, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject loadDynamicObject(Object pk) {
        return Store.get().load(entityName, pk);
    }

    public DynamicObject loadOne(String selectProperties, Object pk) {
        return Store.get().load(entityName, pk);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = Store.get().load(entityName, pk);
            if (row != null) {
                rows.add(row);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public Object saveOne(DynamicObject obj) {
        return Store.get().save(obj);
    }

    public void update(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            Store.get().save(obj);
        }
    }
}
