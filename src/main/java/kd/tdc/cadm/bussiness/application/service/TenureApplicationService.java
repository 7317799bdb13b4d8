/*
 * Reads and writes tenure records (cadm_tenure), also as the probation records of cadm_probation.
 */
package kd.tdc.cadm.bussiness.application.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.infrastructure.utils.PermissionUtil;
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

    /**
     * 按任职状态查询用户有数据权限的任职记录
     */
    public DynamicObject[] queryByPermission(String selectFields, long userId, List<String> statusList,
                                             String permItem) {
        List<QFilter> filters = PermissionUtil.getPermissionQFilter("cadm_tenure", userId, permItem);
        filters.add(new QFilter("tenurestatus", "in", statusList));
        return TENURE_HELPER.query(selectFields, filters.toArray(new QFilter[0]));
    }

    /**
     * 按条件查询用户有数据权限的任职记录
     */
    public DynamicObject[] queryByPermissionAndQFilters(String selectFields, long userId, List<QFilter> qFilters,
                                                        String permItem) {
        List<QFilter> filters = PermissionUtil.getPermissionQFilter("cadm_tenure", userId, permItem);
        filters.addAll(qFilters);
        return TENURE_HELPER.query(selectFields, filters.toArray(new QFilter[0]));
    }

    /**
     * 按条件查询用户有数据权限的试用期记录（试用期管理 cadm_probation 是任职记录上的转正视图）
     */
    public DynamicObject[] queryProbationByPermission(String selectFields, long userId, List<QFilter> qFilters,
                                                      String permItem) {
        List<QFilter> filters = PermissionUtil.getPermissionQFilter("cadm_probation", userId, permItem);
        filters.addAll(qFilters);
        return TENURE_HELPER.query(selectFields, filters.toArray(new QFilter[0]));
    }
}
