/*
 * Stand-in for the HR platform's service helper of one entity: reads its rows from the stand-in
 * store (whole objects; references and entries are read through them).
 */
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    /** The row with the primary key, or null. */
    public DynamicObject queryOne(String selectProperties, Object pk) {
        return Store.get().load(entityName, pk);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return Store.get().query(entityName, filters, null).toArray(new DynamicObject[0]);
    }
}
