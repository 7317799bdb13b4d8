/*
 * Reads and writes the confirmation inspection bills (cadm_expedbill).
 */
package kd.tdc.cadm.bussiness.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ExpedBillApplicationService {

    private static final HRBaseServiceHelper EXPED_HELPER = new HRBaseServiceHelper("cadm_expedbill");

    /**
     * 根据主键查询考察单
     */
    public DynamicObject queryExpedOneById(String fields, Object pk) {
        return EXPED_HELPER.queryOne(fields, pk);
    }
}
