/*
 * Reads and releases appointment release bills (cadm_appointrelease): flat rows one per handler,
 * bills by id, and the batch release that applies the release window's values to the bills and
 * runs their release operation.
 */
package kd.tdc.cadm.bussiness.application.service;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.infrastructure.utils.PermissionUtil;

public class ReleaseBillApplicationService {

    private static final String ENTITY = "cadm_appointrelease";

    /** The bill fields the release window returns. */
    private static final String[] RELEASE_FIELDS = {"releasetime", "signer", "signdate", "relsprinttpl",
        "relsbatchnum", "relsfilenum"};

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);

    /** Flat rows of the bills: one row per handler when the selection reads the handlers. */
    public DynamicObject[] getOriginalReleaseBillById(String selectProperties, List<Long> pkIds) {
        return helper.queryOriginalArray(selectProperties, new QFilter[]{new QFilter("id", "in", pkIds)});
    }

    public DynamicObject[] queryReleaseBills(String selectProperties, List<?> pkIds) {
        return helper.query(selectProperties, new QFilter[]{new QFilter("id", "in", pkIds)});
    }

    /** Sets the window's values on the bills, saves them, then runs their release operation. */
    public void doReleaseForBatchBill(DynamicObject[] releaseBills, Map<String, Object> returnMap) {
        if (releaseBills.length == 0) {
            return;
        }
        for (DynamicObject releaseBill : releaseBills) {
            for (String field : RELEASE_FIELDS) {
                if (returnMap.containsKey(field)) {
                    releaseBill.set(field, returnMap.get(field));
                }
            }
        }
        helper.update(releaseBills);
        Object[] pks = Arrays.stream(releaseBills).map(DynamicObject::getPkValue).toArray();
        OperationServiceHelper.executeOperate("submitafterrelease", ENTITY, pks, OperateOption.create());
    }

    /**
     * 按状态查询用户有数据权限的发布单
     */
    public DynamicObject[] queryByPermission(String fields, long userId, List<String> statusList, String permItem) {
        List<QFilter> filters = PermissionUtil.getPermissionQFilter(ENTITY, userId, permItem);
        filters.add(new QFilter("releasestatus", "in", statusList));
        return helper.query(fields, filters.toArray(new QFilter[0]));
    }
}
