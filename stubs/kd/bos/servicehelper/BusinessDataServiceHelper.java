/*
 * Stand-in for the host platform's business data service: whole rows from the store (the fields
 * argument only names what the caller reads; references are filled lazily).
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return load(entity, fields, filters, null);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        return Store.get().query(entity, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return Store.get().load(entity, pk);
    }
}
