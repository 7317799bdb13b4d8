/*
 * Small replacement of the sibling app's employee service: employees are rows of hrpi_employee in
 * the store; one whose empstatus is "leave" is no longer employed.
 */
package kd.tdc.tdcs.bussiness.infrastructure.client.employee.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public interface IEmployeeService {

    static IEmployeeService getInstance() {
        return new IEmployeeService() {
        };
    }

    /** Whether each employee found is still employed, by employee id. */
    default Map<Long, Boolean> checkEmployeeStatusByEmpIds(List<Long> employeeIds) {
        Map<Long, Boolean> employed = new HashMap<>();
        Store.get().query("hrpi_employee", new QFilter[]{new QFilter("id", "in", employeeIds)}, null)
            .forEach(emp -> employed.put(emp.getLong("id"), !"leave".equals(emp.getString("empstatus"))));
        return employed;
    }
}
