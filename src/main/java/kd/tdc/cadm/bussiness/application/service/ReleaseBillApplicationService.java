/*
 * Reads release bills (cadm_appointrelease).
 */
package kd.tdc.cadm.bussiness.application.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.infrastructure.utils.PermissionUtil;

public class ReleaseBillApplicationService {

    private static final HRBaseServiceHelper RELEASE_HELPER = new HRBaseServiceHelper("cadm_appointrelease");

    /**
     * 按id查询发布单
     */
    public DynamicObject[] queryReleaseBills(String fields, List<?> ids) {
        return RELEASE_HELPER.query(fields, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 按状态查询用户有数据权限的发布单
     */
    public DynamicObject[] queryByPermission(String fields, long userId, List<String> statusList, String permItem) {
        List<QFilter> filters = PermissionUtil.getPermissionQFilter("cadm_appointrelease", userId, permItem);
        filters.add(new QFilter("releasestatus", "in", statusList));
        return RELEASE_HELPER.query(fields, filters.toArray(new QFilter[0]));
    }
}
