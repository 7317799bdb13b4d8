/*
 * Stand-in for the host platform's business data service, on the stand-in store.
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(new DynamicObjectType(entity));
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return load(entity, fields, filters, null);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        // The fields argument is not read in this stub, so every row comes back with all its
        // stored fields, while the host platform loads only the listed ones.
        return Store.get().query(entity, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return load(type.getName(), "", new QFilter[]{new QFilter("id", "in", Arrays.asList(pks))});
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.get().load(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        // The fields argument is ignored here too, unlike the host, which loads only those fields.
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        DynamicObject[] rows = load(entity, fields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject row : load(entity, "", new QFilter[]{new QFilter("id", "in", Arrays.asList(pks))})) {
            rows.put(row.getPkValue(), row);
        }
        return rows;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject row : load(entity, "", filters)) {
            rows.put(row.getPkValue(), row);
        }
        return rows;
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }
}
