/*
 * Reads appointment nomination bills (cadm_nominatebill).
 */
package kd.tdc.cadm.bussiness.application.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class NominateApplicationService {

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("cadm_nominatebill");

    /** Flat rows of the bills. */
    public DynamicObject[] queryOriginalNominateBillsByIds(String selectProperties, List<Long> ids) {
        return helper.queryOriginalArray(selectProperties, new QFilter[]{new QFilter("id", "in", ids)});
    }
}
