/*
 * Domain service of tenure records (cadm_tenure): reads one record with the selected fields.
 */
package kd.tdc.cadm.bussiness.domain.tenure.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class TenureDomainService {

    private static final HRBaseServiceHelper TENURE_HELPER = new HRBaseServiceHelper("cadm_tenure");

    /**
     * 按id查询任职记录
     */
    public DynamicObject queryOne(String selectFields, Long tenureId) {
        return TENURE_HELPER.loadOne(selectFields, tenureId);
    }
}
