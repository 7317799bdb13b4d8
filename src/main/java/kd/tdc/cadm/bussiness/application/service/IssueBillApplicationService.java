/*
 * Reads appointment issue bills (cadm_appointissue).
 */
package kd.tdc.cadm.bussiness.application.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class IssueBillApplicationService {

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("cadm_appointissue");

    public DynamicObject[] queryIssueBillById(String selectProperties, List<Object> ids) {
        return helper.query(selectProperties, new QFilter[]{new QFilter("id", "in", ids)});
    }
}
