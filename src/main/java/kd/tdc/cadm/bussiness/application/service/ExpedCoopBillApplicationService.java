/*
 * Reads and writes the coop bills (cadm_expedcoop) of the confirmation inspection bills: one per
 * item group of the inspection plan, each handled by its handlers.
 */
package kd.tdc.cadm.bussiness.application.service;

import java.util.Arrays;
import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.common.enums.tenure.ExpedCoopStatusEnum;

public class ExpedCoopBillApplicationService {

    private static final HRBaseServiceHelper COOP_HELPER = new HRBaseServiceHelper("cadm_expedcoop");

    /**
     * 查询考察单未废弃的协作单
     */
    public DynamicObject[] queryNotAbandonedDataByExpedId(String fields, Object expedBillId) {
        // Abandoned coops are left out and the rest come oldest first by createtime.
        return COOP_HELPER.query(fields, new QFilter[]{new QFilter("expedbill", "=", expedBillId),
            new QFilter("coopstatus", "!=", ExpedCoopStatusEnum.ABANDONED.getNumber())}, "createtime asc");
    }

    /**
     * 某次考察安排的协作单
     */
    public DynamicObject[] queryExpedCoopByArrangeRecordId(String fields, long arrangeRecordId) {
        // Includes coops of every status, abandoned ones too, oldest first.
        return COOP_HELPER.query(fields, new QFilter[]{new QFilter("examarrrecordid", "=", arrangeRecordId)}, "createtime asc");
    }

    public DynamicObject queryExpedCoopById(long coopId) {
        // Only the id is loaded; any other field must be read through queryExpedCoopBillById.
        return COOP_HELPER.queryOne("id", coopId);
    }

    public DynamicObject queryExpedCoopBillById(String fields, long coopId) {
        return COOP_HELPER.queryOne(fields, coopId);
    }

    public void updateExpedCoop(DynamicObject coop) {
        COOP_HELPER.updateOne(coop);
    }

    /**
     * 协作单按考察方案中考察项组的顺序（方案分录的序号）排列，方案中找不到的排在最后
     */
    public DynamicObject[] adjustCoopsBySeq(DynamicObject[] coopBills) {
        // Stable stream sort: coops of equal sequence, and all unmatched ones, keep their input
        // order in the new array.
        return Arrays.stream(coopBills).sorted(Comparator.comparingInt(ExpedCoopBillApplicationService::seqInPlan))
            .toArray(DynamicObject[]::new);
    }

    private static int seqInPlan(DynamicObject coopBill) {
        DynamicObject plan = coopBill.getDynamicObject("expedplan");
        // A coop without a plan or item group cannot be placed and goes last.
        if (plan == null || coopBill.getDynamicObject("itemgroup") == null) {
            return Integer.MAX_VALUE;
        }
        for (DynamicObject row : plan.getDynamicObjectCollection("examplanentry")) {
            if (row.getLong("itemgroup.id") == coopBill.getLong("itemgroup.id")) {
                // Uses the entry row's stored seq field, not the row's index, and the first row
                // with the coop's group wins; e.g. a coop whose group sits in the row with seq 2
                // gets 2.
                return row.getInt("seq");
            }
        }
        // No row of the plan has the coop's group, so it sorts after every placed coop.
        return Integer.MAX_VALUE;
    }
}
