/*
 * Reads and writes the confirmation inspection bills (cadm_expedbill) of the tenure records: one
 * bill whole or flat, the bills of a tenure, the arrangement history of a bill, and closing a bill
 * as completed or terminated, which also closes its open coop bills and tells its tenure.
 */
package kd.tdc.cadm.bussiness.application.service;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.common.enums.tenure.ExpedCoopStatusEnum;
import kd.tdc.cadm.common.enums.tenure.ExpedStatusEnum;

public class ExpedBillApplicationService {

    private static final HRBaseServiceHelper EXPED_HELPER = new HRBaseServiceHelper("cadm_expedbill");
    private static final HRBaseServiceHelper ARRANGE_HELPER = new HRBaseServiceHelper("cadm_expedarrangehis");
    private static final HRBaseServiceHelper COOP_HELPER = new HRBaseServiceHelper("cadm_expedcoop");
    private static final HRBaseServiceHelper TENURE_HELPER = new HRBaseServiceHelper("cadm_tenure");

    /**
     * 根据主键查询考察单
     */
    public DynamicObject queryExpedOneById(String fields, Object pk) {
        return EXPED_HELPER.queryOne(fields, pk);
    }

    /**
     * 根据主键查询考察单（平铺字段）
     */
    public DynamicObject queryExpedOriOneById(String fields, Object pk) {
        // queryOriginalOne returns flat columns, so reference fields come back as plain values
        // rather than nested objects, unlike queryExpedOneById.
        return EXPED_HELPER.queryOriginalOne(fields, pk);
    }

    /**
     * 根据主键查询考察单（引用字段可读其属性，如 employee.name，或其id，如 tenure_id）
     */
    public DynamicObject queryOne(String fields, Object pk) {
        return EXPED_HELPER.queryOne(fields, pk);
    }

    /**
     * 任职记录的考察单，新的在前（平铺字段）
     */
    public DynamicObject[] queryOriByTenureIdOrderByTime(String fields, Object tenureId) {
        // Ordered by createtime descending, so index 0 is the newest bill of the tenure; a tenure
        // with no bills yields an empty array.
        return EXPED_HELPER.queryOriginalArray(fields, new QFilter[]{new QFilter("tenure", "=", tenureId)}, "createtime desc");
    }

    /**
     * 任职记录最新的考察单，无则为null
     */
    public DynamicObject queryNewestExpedOneByTenureId(String fields, Object tenureId) {
        DynamicObject[] bills = EXPED_HELPER.query(fields, new QFilter[]{new QFilter("tenure", "=", tenureId)}, "createtime desc");
        // An empty result gives null; completeOrTerminateExpedBill relies on this to do nothing
        // when the tenure has no bill.
        return bills.length == 0 ? null : bills[0];
    }

    /**
     * 考察安排历史（平铺字段）
     */
    public DynamicObject getExpedArrangeHisById(String fields, long arrangeRecordId) {
        return ARRANGE_HELPER.queryOriginalOne(fields, arrangeRecordId);
    }

    /**
     * 结束或终止考察：考察单（无单据id时取任职记录最新的考察单）置为完成或终止，终止时记下原因；未完成的协作单终止；
     * 任职记录的考察状态、结果和协作完成率随之更新
     */
    public void completeOrTerminateExpedBill(ExpedStatusEnum status, Object reason, Object tenureId, Long expedBillId, long userId) {
        String billFields = "id,expedstatus,terminatereason,modifier,modifytime,tenure,expedresult,expedcoopratio";
        // A null or zero expedBillId both mean no bill was given, so the tenure's newest bill is
        // taken; e.g. expedBillId 0 with tenureId 5 closes tenure 5's latest bill.
        DynamicObject bill = expedBillId != null && expedBillId != 0L ? EXPED_HELPER.queryOne(billFields, expedBillId)
            : queryNewestExpedOneByTenureId(billFields, tenureId);
        // Without a bill nothing is changed: no coop is terminated and the tenure keeps its state.
        if (bill == null) {
            return;
        }
        // One timestamp is used for both the bill and the tenure so their modify times match.
        Date now = new Date();
        bill.set("expedstatus", status.getNumber());
        // Only termination records a reason; on completion terminatereason is left as stored.
        if (ExpedStatusEnum.TERMINATED == status) {
            bill.set("terminatereason", reason);
        }
        bill.set("modifier", userId);
        bill.set("modifytime", now);
        EXPED_HELPER.updateOne(bill);
        // Coops still not started or to be handled are terminated on completion as well as on
        // termination; completed and abandoned coops keep their status.
        QFilter open = new QFilter("coopstatus", "in", new String[]{ExpedCoopStatusEnum.NOT_START.getNumber(),
            ExpedCoopStatusEnum.TO_BE_HANDLED.getNumber()});
        for (DynamicObject coop : COOP_HELPER.query("coopstatus", new QFilter[]{new QFilter("expedbill", "=", bill.getPkValue()), open})) {
            coop.set("coopstatus", ExpedCoopStatusEnum.TERMINATED.getNumber());
            COOP_HELPER.updateOne(coop);
        }
        // The tenure is found through the bill's tenure reference, read as part of billFields
        // above.
        DynamicObject tenure = TENURE_HELPER.queryOne("id,expedstatus,expedresult,expedcoopratio,modifier,modifytime",
            bill.getLong("tenure.id"));
        if (tenure != null) {
            tenure.set("expedstatus", status.getNumber());
            // Result and ratio are copied from the bill as it was read, since this method does not
            // change them on the bill.
            tenure.set("expedresult", bill.get("expedresult"));
            tenure.set("expedcoopratio", bill.get("expedcoopratio"));
            tenure.set("modifier", userId);
            tenure.set("modifytime", now);
            TENURE_HELPER.updateOne(tenure);
        }
    }

    /**
     * 从人员异动消息打开时，终止考察弹窗带上默认的终止原因（customReason）
     */
    public void setDefaultReasonByDepart(AbstractFormPlugin plugin) {
        // Only a dialog opened with dataSource departMsg gets the reason; any other source leaves
        // the params as they were.
        Map<String, Object> customParams = plugin.getView().getFormShowParameter().getCustomParams();
        if ("departMsg".equals(customParams.get("dataSource"))) {
            // The text is loaded through ResManager under its key, so a translated resource
            // replaces the Chinese default when present.
            customParams.put("customReason", ResManager.loadKDString("人员已发生异动，终止考察。",
                "ExpedBillApplicationService_0", "tdc-cadm-business"));
        }
    }
}
