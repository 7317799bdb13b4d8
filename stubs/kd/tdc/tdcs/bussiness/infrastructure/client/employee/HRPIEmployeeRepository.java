/*
 * Small replacement of the sibling app's person-info repository, on the stand-in store.
 */
package kd.tdc.tdcs.bussiness.infrastructure.client.employee;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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

    public static DynamicObject queryEmployeeById(String fields, Long id) {
        return Store.get().load("hrpi_employee", id);
    }

    /** The employees found, keyed by id, in the order of the ids. */
    public static Map<Long, DynamicObject> queryEmployeesById(String fields, List<Long> ids) {
        Map<Long, DynamicObject> found = new LinkedHashMap<>(16);
        for (Long id : ids) {
            DynamicObject employee = Store.get().load("hrpi_employee", id);
            if (employee != null) {
                found.put(id, employee);
            }
        }
        return found;
    }

    /** The enterprise relations (hrpi_empentrel) of the employees. */
    public static List<DynamicObject> listBatchEmpEntrelAttachs(List<Long> employeeIds) {
        return Store.get().query("hrpi_empentrel", new QFilter[]{new QFilter("employee", "in", employeeIds)}, null);
    }
}
