/*
 * Reads the qualification-review bills (cadm_appointaudit): one bill by its primary key for the
 * bill page, and the bills of a list selection for the batch operations.
 */
package kd.tdc.cadm.bussiness.application.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.infrastructure.utils.PermissionUtil;

public class AuditBillApplicationService {

    private static final HRBaseServiceHelper AUDIT_BILL_HELPER = new HRBaseServiceHelper("cadm_appointaudit");

    /**
     * 根据主键查询资格审查单
     */
    public DynamicObject queryOne(String fields, Object pk) {
        return AUDIT_BILL_HELPER.queryOne(fields, pk);
    }

    /**
     * 根据主键集合查询资格审查单
     */
    public DynamicObject[] queryAuditBillById(String fields, List<Object> ids) {
        return AUDIT_BILL_HELPER.query(fields, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 按状态查询用户有数据权限的资格审查单
     */
    public DynamicObject[] queryByPermission(String fields, long userId, List<String> statusList, String permItem) {
        List<QFilter> filters = PermissionUtil.getPermissionQFilter("cadm_appointaudit", userId, permItem);
        filters.add(new QFilter("appoauditstatus", "in", statusList));
        return AUDIT_BILL_HELPER.query(fields, filters.toArray(new QFilter[0]));
    }
}
