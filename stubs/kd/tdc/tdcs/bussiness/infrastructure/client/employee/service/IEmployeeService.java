/*
 * Small replacement of the sibling app's employee service: whether employees are in service, from
 * their employment relation (hrpi_empentrel.isinservice); employees without one are left out.
 */
package kd.tdc.tdcs.bussiness.infrastructure.client.employee.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public interface IEmployeeService {

    static IEmployeeService getInstance() {
        return new IEmployeeService() {
        };
    }

    default Map<Long, Boolean> checkEmployeeStatusByEmpIds(List<Long> employeeIds) {
        Map<Long, Boolean> result = new HashMap<>(16);
        for (DynamicObject row : BusinessDataServiceHelper.load("hrpi_empentrel", "employee,isinservice",
            new QFilter[]{new QFilter("employee", "in", employeeIds)})) {
            result.put(row.getLong("employee.id"), row.getBoolean("isinservice"));
        }
        return result;
    }
}
