/*
 * Stand-in for the host platform's query service: flat rows from the store with the selected
 * names as keys (see Store.flat).
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = Store.flat(Store.get().query(entity, filters, null), fields, filters);
        Store.sort(rows, orderBy);
        return rows;
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null);
    }
}
