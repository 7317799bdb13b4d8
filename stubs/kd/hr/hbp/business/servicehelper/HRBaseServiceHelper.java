/*
 * Stand-in for the HR platform's service helper of one entity: reads its rows from the stand-in
 * store (whole objects; references and entries are read through them).
 */
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(new DynamicObjectType(entityName));
    }

    /** The row with the primary key, or null. */
    public DynamicObject queryOne(String selectProperties, Object pk) {
        return Store.get().load(entityName, pk);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return Store.get().query(entityName, filters, null).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy) {
        return Store.get().query(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public Object[] save(DynamicObject[] objs) {
        return Arrays.stream(objs).map(Store.get()::save).toArray();
    }
}
