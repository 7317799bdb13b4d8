/*
 * Reads release bills (cadm_appointrelease).
 */
package kd.tdc.cadm.bussiness.application.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ReleaseBillApplicationService {

    private static final HRBaseServiceHelper RELEASE_HELPER = new HRBaseServiceHelper("cadm_appointrelease");

    /**
     * 按id查询发布单
     */
    public DynamicObject[] queryReleaseBills(String fields, List<?> ids) {
        return RELEASE_HELPER.query(fields, new QFilter[]{new QFilter("id", "in", ids)});
    }
}
