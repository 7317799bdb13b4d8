/*
 * Reads and writes the nomination bills (cadm_nominatebill).
 */
package kd.tdc.cadm.bussiness.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.common.enums.nominate.AppointStatusEnum;

public class NominateApplicationService {

    private static final HRBaseServiceHelper NOMINATE_HELPER = new HRBaseServiceHelper("cadm_nominatebill");

    /**
     * 查询任免成功、任命或免职尚未生效的任免单
     */
    public DynamicObject[] getAllWaitEffectBills(String selectFields) {
        QFilter success = new QFilter("appointstatus", "=", AppointStatusEnum.SUCCESS_APPOINT.getVal());
        QFilter waitEffect = QFilter.isNull("appointeffectstatus").or("appointeffectstatus", "in", new String[]{"", "0"})
            .or(QFilter.isNull("dismisseffectstatus")).or("dismisseffectstatus", "in", new String[]{"", "0"});
        return NOMINATE_HELPER.query(selectFields, new QFilter[]{success, waitEffect});
    }

    public void updateData(DynamicObject[] bills) {
        NOMINATE_HELPER.update(bills);
    }
}
