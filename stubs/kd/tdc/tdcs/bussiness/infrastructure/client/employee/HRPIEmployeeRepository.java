/*
 * Small replacement of the sibling app's person-info repository, on the stand-in store.
 */
package kd.tdc.tdcs.bussiness.infrastructure.client.employee;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public final class HRPIEmployeeRepository {

    private HRPIEmployeeRepository() {
    }

    /** The employee's enterprise relation (hrpi_empentrel), or null. */
    public static DynamicObject queryEmpEntRelById(String fields, long employeeId) {
        return Store.get().query("hrpi_empentrel", new QFilter[]{new QFilter("employee", "=", employeeId)}, null)
            .stream().findFirst().orElse(null);
    }
}
