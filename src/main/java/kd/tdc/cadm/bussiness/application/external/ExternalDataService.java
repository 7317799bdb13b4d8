/*
 * Reads the person data that the cadre forms show from the HR person files (hrpi_*).
 */
package kd.tdc.cadm.bussiness.application.external;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class ExternalDataService {

    private ExternalDataService() {
    }

    /**
     * 查询员工最高学历
     *
     * @param employeeId 员工id
     * @return 最高学历名称，无记录时为null
     */
    public static String getHighestEdu(long employeeId) {
        QFilter filter = new QFilter("employee", "=", employeeId).and("ishighestdegree", "=", "1");
        return QueryServiceHelper.query("hrpi_pereduexp", "education.name", new QFilter[]{filter}).stream()
            .findFirst().map(row -> row.getString("education.name")).orElse(null);
    }
}
