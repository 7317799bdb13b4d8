/*
 * Reads issue bills (cadm_appointissue).
 */
package kd.tdc.cadm.bussiness.application.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.infrastructure.utils.PermissionUtil;

public class IssueBillApplicationService {

    private static final HRBaseServiceHelper ISSUE_HELPER = new HRBaseServiceHelper("cadm_appointissue");

    /**
     * 按id查询签发单（平铺行：多值字段每个值一行）
     */
    public DynamicObject[] queryOriginalIssueBillById(String fields, List<?> ids) {
        return ISSUE_HELPER.queryOriginalArray(fields, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 按id查询签发单
     */
    public DynamicObject[] queryIssueBillById(String fields, List<?> ids) {
        return ISSUE_HELPER.query(fields, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 按状态查询用户有数据权限的签发单
     */
    public DynamicObject[] queryByPermission(String fields, long userId, List<String> statusList, String permItem) {
        List<QFilter> filters = PermissionUtil.getPermissionQFilter("cadm_appointissue", userId, permItem);
        filters.add(new QFilter("issuestatus", "in", statusList));
        return ISSUE_HELPER.query(fields, filters.toArray(new QFilter[0]));
    }
}
