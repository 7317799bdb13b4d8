/*
 * Reads and writes tenure records (cadm_tenure).
 */
package kd.tdc.cadm.bussiness.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.common.enums.tenure.TenureStatusEnum;

public class TenureApplicationService {

    private static final HRBaseServiceHelper TENURE_HELPER = new HRBaseServiceHelper("cadm_tenure");

    /** Every tenure record, with its employee, cadre category, status and creation time. */
    public DynamicObject[] queryAllOriginalTenure() {
        return TENURE_HELPER.query("id,employee,cadrecat,tenurestatus,createtime", new QFilter[0]);
    }

    /**
     * 按条件查询任期记录
     */
    public DynamicObject[] queryTenureData(QFilter[] filters, String orderBy) {
        return TENURE_HELPER.query("", filters, orderBy);
    }

    /**
     * 查询人员非离任的任职记录（无记录时为空数组）
     */
    public DynamicObject[] queryNonLeaveDataByEmployee(String selectFields, long employeeId) {
        return TENURE_HELPER.query(selectFields, new QFilter[]{new QFilter("employee", "=", employeeId),
            new QFilter("tenurestatus", "!=", TenureStatusEnum.LEAVE.getNumber())}, "createtime desc");
    }

    /**
     * 按条件查询人员的任职记录
     */
    public DynamicObject[] queryEmployeeTenureData(String selectFields, QFilter[] filters, String orderBy) {
        return TENURE_HELPER.query(selectFields, filters, orderBy);
    }
}
