/*
 * Promotes to-be-effective tenure records whose realpositivedate has been reached to the assumed
 * tenure status and the done positive status, stamps them with the current user and time, and
 * writes them back through TenureApplicationService in one updateData call; records whose date is
 * still ahead stay as they are for a later run.
 */
package kd.tdc.cadm.formplugin.web.task.tenure;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.tdc.cadm.bussiness.application.service.TenureApplicationService;
import kd.tdc.cadm.common.enums.tenure.PositiveStatusEnum;
import kd.tdc.cadm.common.enums.tenure.TenureStatusEnum;

/**
 * 将已到实际转正日期的待生效任职记录更新为在任、已转正状态。
 */
public class ChangeTenureStatusTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        TenureApplicationService tenureService = new TenureApplicationService();
        // One instant serves both the date test and every modifytime written in this run.
        Date currDate = new Date();
        long currUserId = RequestContext.get().getCurrUserId();

        DynamicObject[] beEffectiveData = tenureService.queryBeEffectiveData();

        if (!HRArrayUtils.isEmpty(beEffectiveData)) {
            DynamicObjectCollection beUpdateData = new DynamicObjectCollection();
            Arrays.stream(beEffectiveData).forEach(tenureDy -> {
                // The test is inclusive: a realpositivedate of yesterday or exactly now gives
                // compareTo >= 0 and the record is updated; tomorrow gives a negative result and
                // it is skipped.
                if (currDate.compareTo(tenureDy.getDate("realpositivedate")) >= 0) {
                    tenureDy.set("tenurestatus", TenureStatusEnum.ASSUME.getNumber());
                    tenureDy.set("positivestatus", PositiveStatusEnum.DONE.getNumber());
                    tenureDy.set("modifier", currUserId);
                    tenureDy.set("modifytime", currDate);
                    beUpdateData.add(tenureDy);
                }

            });
            tenureService.updateData(beUpdateData.toArray(new DynamicObject[0]));
        }
    }
}
