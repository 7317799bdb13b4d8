/*
 * Small replacement of the sibling app's repository of employee attachments: service lengths
 * (hrpi_perserlen) and assignments (hrpi_empposorgrel) in the store.
 */
package kd.tdc.tdcs.bussiness.infrastructure.client.employee;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class EmployeeAttachRepository {

    private EmployeeAttachRepository() {
    }

    /** The service length row of each employee, keyed by employee id. */
    public static Map<Long, DynamicObject> queryBatchPerSerLenByEmpIds(String fields, List<Long> employeeIds) {
        Map<Long, DynamicObject> result = new HashMap<>(16);
        for (DynamicObject row : BusinessDataServiceHelper.load("hrpi_perserlen", fields,
            new QFilter[]{new QFilter("employee", "in", employeeIds)})) {
            result.putIfAbsent(row.getLong("employee.id"), row);
        }
        return result;
    }

    public static DynamicObject[] queryEmpPosPrgRelByPositionId(String fields, Long positionId) {
        return BusinessDataServiceHelper.load("hrpi_empposorgrel", fields,
            new QFilter[]{new QFilter("position", "=", positionId)}, "id");
    }

    public static DynamicObject[] queryEmpPosPrgRelByJobId(String fields, Long jobId) {
        return BusinessDataServiceHelper.load("hrpi_empposorgrel", fields,
            new QFilter[]{new QFilter("job", "=", jobId)}, "id");
    }
}
