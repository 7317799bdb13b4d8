/*
 * Promotes publicity bills from the effective status to in-publicity once their start date has
 * passed, as a scheduled task. It loads every bill in the effective status, reading only the
 * fields it checks or changes. Bills whose start day the date helper reports as before the run's
 * day get the new status, with the running user as modifier. The whole loaded array is then saved
 * in one update call.
 */
package kd.tdc.cadm.formplugin.web.task.publicity;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.tdc.cadm.bussiness.application.service.PublicityBillApplicationService;
import kd.tdc.cadm.common.enums.nominate.PublicityStatusEnum;

/**
 * 公示单生效转公示中，公示单定时器
 * Publicity effectively turns into public, public single timer
 */
public class ToInPublicityTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(ToInPublicityTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        PublicityBillApplicationService publicityBillApplicationService = new PublicityBillApplicationService();
        DynamicObject[] pubBills = publicityBillApplicationService.queryByPubStatus(
                "id,pubstatus,pubstartdate,modifier,modifytime", PublicityStatusEnum.BE_EFFECTIVE.getPubStatus());
        if (HRObjectUtils.isEmpty(pubBills)) {
            // 为空直接返回
            // Is empty return
            LOG.info("There-is-no-data-to-update");
            return;
        }
        // One timestamp is taken for the whole run, so every bill is compared against the same day
        // and every changed bill gets the same modify time.
        Date currentDate = new Date();
        long currUserId = requestContext.getCurrUserId();
        Arrays.stream(pubBills).forEach(pubBill -> {
            // A bill without a start date stays in the effective status; this return only skips
            // the current element of the stream.
            if (Objects.isNull(pubBill.getDate("pubstartdate"))) {
                return;
            }
            if (HRDateTimeUtils.dayBefore(pubBill.getDate("pubstartdate"), currentDate)) {
                pubBill.set("pubstatus", PublicityStatusEnum.IN_PUBLIC.getPubStatus());
                pubBill.set("modifier", currUserId);
                pubBill.set("modifytime", currentDate);
            }
        });
        // 保存更新修改后的公示单
        // Save and update the modified public form
        publicityBillApplicationService.update(pubBills);
    }
}
