/*
 * Records which position relation an effective appointment bill appointed the employee to
 * (cadm_appointremoverel, one row per bill). A bill whose relation cannot be recorded (no employee
 * or no position relation) has its effect status put back, so a later run takes it up again.
 */
package kd.tdc.cadm.bussiness.application.service;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.common.bo.AppointRemoveRelBo;
import kd.tdc.cadm.common.bo.AppointRemoveRelResultBo;

public final class HrAppointRemoveRelService {

    /**
     * The single shared instance; the private constructor keeps others from being made.
     */
    private static final HrAppointRemoveRelService INSTANCE = new HrAppointRemoveRelService();
    private static final HRBaseServiceHelper REL_HELPER = new HRBaseServiceHelper("cadm_appointremoverel");
    private static final HRBaseServiceHelper NOMINATE_HELPER = new HRBaseServiceHelper("cadm_nominatebill");

    private HrAppointRemoveRelService() {
    }

    public static HrAppointRemoveRelService getInstance() {
        return INSTANCE;
    }

    /**
     * 新增或更新任免关系
     */
    public AppointRemoveRelResultBo insertOrUpdateAppointRemoveRel(AppointRemoveRelBo relBo) {
        AppointRemoveRelResultBo result = new AppointRemoveRelResultBo();
        // A null bill list is treated as empty, so the result comes back with no failed ids.
        List<DynamicObject> bills = relBo.getNominateBills() == null ? Collections.emptyList() : relBo.getNominateBills();
        for (DynamicObject bill : bills) {
            // A bill missing its employee or position relation gets no row; its id goes to
            // failBillIds, which rollbackDataStatus reads to put the bill's effect status back.
            if (bill.getDynamicObject("employee") == null || bill.getDynamicObject("empposrel") == null) {
                result.getFailBillIds().add(bill.getLong("id"));
                continue;
            }
            // Looking up the row by bill first keeps one relation row per bill: a second run for
            // the same bill overwrites its row instead of adding one.
            DynamicObject rel = REL_HELPER.queryOne("id,nominatebill,employee,empposrel", new QFilter[]{new QFilter("nominatebill", "=", bill.getLong("id"))});
            rel = rel == null ? REL_HELPER.generateEmptyDynamicObject() : rel;
            rel.set("nominatebill", bill.getLong("id"));
            rel.set("employee", bill.getDynamicObject("employee"));
            rel.set("empposrel", bill.getDynamicObject("empposrel"));
            REL_HELPER.saveOne(rel);
        }
        return result;
    }

    /**
     * 任免关系未记录成功的单据，生效状态回退
     */
    public void rollbackDataStatus(AppointRemoveRelResultBo result, List<DynamicObject> appointBills, List<DynamicObject> dismissBills) {
        // Only appointment bills are walked, and a bill is touched only if its id is among the
        // failed ids from insertOrUpdateAppointRemoveRel, so that method runs first.
        for (DynamicObject bill : appointBills) {
            if (result.getFailBillIds().contains(bill.getLong("id"))) {
                // The stored bill is re-read with just the status field so only
                // appointeffectstatus is written, set to the status the result carries.
                DynamicObject stored = NOMINATE_HELPER.queryOne("id,appointeffectstatus", bill.getLong("id"));
                stored.set("appointeffectstatus", result.getAppointTypeStatus());
                NOMINATE_HELPER.updateOne(stored);
            }
        }
    }
}
