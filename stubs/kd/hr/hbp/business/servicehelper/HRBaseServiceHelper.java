/*
 * Stand-in for the HR platform's service helper of one entity: reads and writes its rows in the
 * stand-in store. query and load give whole rows (the selected fields are not trimmed);
 * queryOriginal gives flat rows with the selected names as keys.
 */
package kd.hr.hbp.business.servicehelper;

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

    public DynamicObject queryOne(String selectFields, Object pk) {
        return Store.get().load(entityName, pk);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = Store.get().query(entityName, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return Store.get().query(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return Store.flat(Store.get().query(entityName, filters, null), selectFields, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject loadDynamicObject(Object pk) {
        return Store.get().load(entityName, pk);
    }

    public void updateOne(DynamicObject obj) {
        Store.get().save(obj);
    }
}
