/*
 * Reads and writes publicity bills (cadm_publicity): by id, by publicity batch number and by
 * status, flat rows one per handler for the open guard, the status changes of the edit page and
 * the tasks, and the batch publicity that applies the publicity window's settings to the selected
 * bills.
 */
package kd.tdc.cadm.bussiness.application.service;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.infrastructure.utils.PermissionUtil;
import kd.tdc.cadm.common.enums.nominate.PublicityStatusEnum;

public class PublicityBillApplicationService {

    private static final String ENTITY = "cadm_publicity";

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);

    /** The bills of one publicity batch; none for a blank batch number. */
    public DynamicObject[] getByPubBatchNum(String selectProperties, String pubBatchNum) {
        if (HRStringUtils.isBlank(pubBatchNum)) {
            return new DynamicObject[0];
        }
        return helper.query(selectProperties, new QFilter[]{new QFilter("pubbatchnum", "=", pubBatchNum)});
    }

    public DynamicObject[] getAllByPubBatchNumList(String selectProperties, List<String> pubBatchNums) {
        return helper.query(selectProperties, new QFilter[]{new QFilter("pubbatchnum", "in", pubBatchNums)});
    }

    public DynamicObject[] queryPublicityBillById(String selectProperties, List<?> ids) {
        return helper.query(selectProperties, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /** Flat rows of one bill: one row per handler when the selection reads the handlers. */
    public DynamicObject[] queryOriginalById(String selectProperties, Object id) {
        return helper.queryOriginalArray(selectProperties, new QFilter[]{new QFilter("id", "=", id)});
    }

    public DynamicObject queryOriginalOneById(String selectProperties, Object id) {
        return helper.queryOriginalOne(selectProperties, new QFilter[]{new QFilter("id", "=", id)});
    }

    public DynamicObject[] queryByPubStatus(String selectProperties, String pubStatus) {
        return helper.query(selectProperties, new QFilter[]{new QFilter("pubstatus", "=", pubStatus)});
    }

    /** Saves the bill (the page's data) with the new publicity status. */
    public void updatePublicityBillByStatus(DynamicObject pubBill, String pubStatus) {
        pubBill.set("pubstatus", pubStatus);
        pubBill.set("modifier", RequestContext.get().getCurrUserId());
        pubBill.set("modifytime", new Date());
        helper.saveOne(pubBill);
    }

    /**
     * Applies the publicity window's settings (dates, template, instruction, status) to the bills
     * and gives them one new batch and file number. Bills that cannot be publicized are left alone;
     * their numbers are returned.
     */
    public Set<String> doPublicAfterConfirmOp(Map<String, Object> returnMap, List<Long> pkIds) {
        Set<String> failedBillNos = new LinkedHashSet<>();
        DynamicObject[] pubBills = helper.loadDynamicObjectArray(pkIds.toArray());
        String batchNum = null;
        String fileNum = null;
        Date now = new Date();
        for (DynamicObject pubBill : pubBills) {
            if (!PublicityStatusEnum.canBePublicity(pubBill.getString("pubstatus"))) {
                failedBillNos.add(pubBill.getString("billno"));
                continue;
            }
            if (batchNum == null) {
                String orgId = String.valueOf(RequestContext.get().getOrgId());
                batchNum = CodeRuleServiceHelper.getNumber(ENTITY, pubBill, orgId);
                fileNum = CodeRuleServiceHelper.getNumber("cadm_publicitybasebill", pubBill, orgId);
            }
            pubBill.set("pubbatchnum", batchNum);
            pubBill.set("pubfilenum", fileNum);
            pubBill.set("pubstartdate", returnMap.get("pubstartdate"));
            pubBill.set("pubenddate", returnMap.get("pubenddate"));
            pubBill.set("pubfile", returnMap.get("pubfile"));
            pubBill.set("pubinstruction", returnMap.get("pubinstruction"));
            pubBill.set("pubstatus", returnMap.get("pubstatus"));
            pubBill.set("modifier", RequestContext.get().getCurrUserId());
            pubBill.set("modifytime", now);
            helper.saveOne(pubBill);
        }
        return failedBillNos;
    }

    public void update(DynamicObject[] pubBills) {
        helper.update(pubBills);
    }

    /**
     * 按状态查询用户有数据权限的公示单
     */
    public DynamicObject[] queryByPermission(String fields, long userId, List<String> statusList, String permItem) {
        List<QFilter> filters = PermissionUtil.getPermissionQFilter(ENTITY, userId, permItem);
        filters.add(new QFilter("pubstatus", "in", statusList));
        return helper.query(fields, filters.toArray(new QFilter[0]));
    }
}
