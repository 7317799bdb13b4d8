/*
 * Small replacement of the sibling app's external service: the primary assignment
 * (hrpi_empposorgrel with isprimary) of employees, whatever its dates, as flat rows keyed by
 * employee id (employee_id, adminorg_id, position_id, job_id, company_id).
 */
package kd.tdc.tdcs.bussiness.application.external;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class ExternalService {

    private ExternalService() {
    }

    public static Map<Long, DynamicObject> queryPrimaryEmpPosOrgRelUnlimited(List<Long> employeeIds) {
        QFilter filter = new QFilter("employee", "in", employeeIds).and("isprimary", "=", "1");
        Map<Long, DynamicObject> result = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("hrpi_empposorgrel",
            "id,employee.id,adminorg.id,position.id,job.id,company.id", new QFilter[]{filter}, "startdate desc")) {
            result.putIfAbsent(row.getLong("employee.id"), row);
        }
        return result;
    }
}
