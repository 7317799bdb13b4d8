/*
 * Application service of dismissal bills: bills of cadm_nominatebill whose apply kind is dismissal.
 */
package kd.tdc.cadm.bussiness.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class DismissBillApplicationService {

    private static final HRBaseServiceHelper DISMISS_HELPER = new HRBaseServiceHelper("cadm_nominatebill");

    /**
     * 按id查询免职申请单
     */
    public DynamicObject getDismissBillById(String selectFields, Long pkId) {
        return DISMISS_HELPER.queryOne(selectFields, pkId);
    }
}
