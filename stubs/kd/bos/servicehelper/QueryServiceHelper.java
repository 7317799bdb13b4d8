/*
 * Stand-in for the host platform's query service: flat rows from the stand-in store.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = Store.flat(Store.get().query(entity, filters, null), fields, filters);
        Store.sort(rows, orderBy);
        return rows;
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectCollection rows = query(entity, fields, filters, orderBy);
        while (top >= 0 && rows.size() > top) {
            rows.remove(rows.size() - 1);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.get().query(entity, filters, null).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return Store.get().row(entity, pk) != null;
    }
}
