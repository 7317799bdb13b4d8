/*
 * Small replacement of the sibling app's employee service: employees are hrpi_employee rows of the
 * store; one is employed unless its "isemployed" is false.
 */
package kd.tdc.tdcs.bussiness.infrastructure.client.employee.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public interface IEmployeeService {

    static IEmployeeService getInstance() {
        return new IEmployeeService() {
        };
    }

    /** Employee id to whether the employee is employed, for the employees found. */
    default Map<Long, Boolean> checkEmployeeStatusByEmpIds(List<Long> empIds) {
        Map<Long, Boolean> result = new HashMap<>();
        for (DynamicObject employee : Store.get().query("hrpi_employee", new QFilter[]{new QFilter("id", "in", empIds)}, null)) {
            result.put(employee.getLong("id"), !Boolean.FALSE.equals(employee.get("isemployed")));
        }
        return result;
    }
}
