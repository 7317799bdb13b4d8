/*
 * Reads publicity bills (cadm_publicity).
 */
package kd.tdc.cadm.bussiness.application.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PublicityBillApplicationService {

    private static final HRBaseServiceHelper PUBLICITY_HELPER = new HRBaseServiceHelper("cadm_publicity");

    /**
     * 按公示批次号查询公示单
     */
    public DynamicObject[] getByPubBatchNum(String fields, String pubBatchNum) {
        return PUBLICITY_HELPER.query(fields, new QFilter[]{new QFilter("pubbatchnum", "=", pubBatchNum)});
    }

    /**
     * 按id查询公示单
     */
    public DynamicObject[] queryPublicityBillById(String fields, List<?> ids) {
        return PUBLICITY_HELPER.query(fields, new QFilter[]{new QFilter("id", "in", ids)});
    }
}
