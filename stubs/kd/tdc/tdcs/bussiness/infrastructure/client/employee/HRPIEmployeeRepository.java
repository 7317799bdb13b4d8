/*
 * Small replacement of the sibling app's employee repository: employees (hrpi_employee) and their
 * employment relations (hrpi_empentrel) in the store.
 */
package kd.tdc.tdcs.bussiness.infrastructure.client.employee;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class HRPIEmployeeRepository {

    private HRPIEmployeeRepository() {
    }

    public static DynamicObject queryEmployeeById(String fields, Long id) {
        return BusinessDataServiceHelper.loadSingle(id, "hrpi_employee", fields);
    }

    /** The employees found, keyed by id, in the order of the ids. */
    public static Map<Long, DynamicObject> queryEmployeesById(String fields, List<Long> ids) {
        Map<Long, DynamicObject> found = new LinkedHashMap<>(16);
        DynamicObject[] rows = BusinessDataServiceHelper.load("hrpi_employee", fields,
            new QFilter[]{new QFilter("id", "in", ids)});
        ids.forEach(id -> Arrays.stream(rows).filter(row -> row.getLong("id") == id).findFirst()
            .ifPresent(row -> found.put(id, row)));
        return found;
    }

    public static List<DynamicObject> listBatchEmpEntrelAttachs(List<Long> employeeIds) {
        return Arrays.asList(BusinessDataServiceHelper.load("hrpi_empentrel", "employee,laborreltype",
            new QFilter[]{new QFilter("employee", "in", employeeIds)}));
    }
}
