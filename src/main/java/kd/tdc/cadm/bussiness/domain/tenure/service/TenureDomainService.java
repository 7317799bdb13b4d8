/*
 * Reads cadre tenures (cadm_tenure).
 */
package kd.tdc.cadm.bussiness.domain.tenure.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class TenureDomainService {

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("cadm_tenure");

    public DynamicObject queryOne(String selectProperties, Long id) {
        return helper.queryOne(selectProperties, id);
    }
}
