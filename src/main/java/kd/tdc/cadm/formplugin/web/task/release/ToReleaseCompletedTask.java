/*
 * Completes appointment-release bills whose release time has arrived, as a scheduled task. It
 * queries bills in the effective release status whose activity instance is not abandoned and has
 * task status 10 or 20. Each release time is compared with today at day precision. A bill that is
 * due gets the completed status, a truncated release time, and new deal and modify times. The
 * consent operation then runs on that single bill under the handler's identity, so bills are
 * submitted one at a time rather than as a batch.
 */
package kd.tdc.cadm.formplugin.web.task.release;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.tdc.cadm.bussiness.domain.nominate.ReleaseValidateHelper;
import kd.tdc.cadm.common.enums.nominate.ReleaseStatusEnum;
import kd.tdc.cadm.common.utils.RequestContextUtils;

/**
 * Description:解聘单生效转解聘完成定时器
 */
public class ToReleaseCompletedTask extends AbstractTask {
    // 日志类
    private static final Log LOG = LogFactory.getLog(kd.tdc.cadm.formplugin.web.task.release.ToReleaseCompletedTask.class);

    /**
     * The passed context and parameters are not used; doConsent reads the current context from
     * RequestContext.get() instead.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        LOG.info("start run release task");
        releaseBeEffectiveCore();
        LOG.info("end run release task");
    }

    /**
     * 解聘单已生效转解聘时间已到定时器
     */
    private void releaseBeEffectiveCore() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("cadm_appointrelease");
        QFilter qf1 = new QFilter("releasestatus", "=", ReleaseStatusEnum.BE_EFFECTIVE.getNum());   //解聘状态：已生效
        QFilter qf2 = new QFilter("activityins.isabandon", "=", "0");
        QFilter qf3 = new QFilter("activityins.taskstatus", "in", new String[]{"10", "20"});
        DynamicObject[] datas = helper.query("id,releasestatus,releasetime,dealtime,modifytime,billno,activityins,dealuser.name,dealuser.id",
                new QFilter[]{qf1, qf2, qf3});
        if (ObjectUtils.isEmpty(datas)) {
            return;
        }
        Date date = new Date();
        // 时间截断
        Date currDate = HRDateTimeUtils.truncateDate(date);
        Arrays.stream(datas).filter(releaseBill -> !ObjectUtils.isEmpty(releaseBill.getDate("releasetime"))).forEach(releaseBill -> {
            Date relsDate = HRDateTimeUtils.truncateDate(releaseBill.getDate("releasetime"));
            // Due means the release day is before or equal to today: a release time of today 18:00
            // truncates to today 00:00 and matches a run at 02:00.
            if (HRDateTimeUtils.dayBefore(relsDate, currDate) || HRDateTimeUtils.dayEquals(relsDate, currDate)) {
                // 状态改为已完成
                LOG.info("start release billno: {}", releaseBill.getString("billno"));
                releaseBill.set("releasestatus", ReleaseStatusEnum.COMPLETED.getNum());
                // 解聘时间截断
                releaseBill.set("releasetime", relsDate);
                // 审核时间统一改为当前天同时分秒
                Date newRelsDate = ReleaseValidateHelper.dateConvert(date);
                if (newRelsDate != null) {
                    releaseBill.set("dealtime", newRelsDate);
                }
                releaseBill.set("modifytime", date);
                // 触发审核通过操作
                doConsent(releaseBill);
            }
        });
    }


    /**
     * Runs the consent operation on one bill, with the data-permission and right checks switched
     * off through option variables. Before the call, the thread's request context is replaced with
     * a copy that carries the bill's handler id and name, so the operation runs as that user; the
     * task's own context is restored after it.
     */
    private void doConsent(DynamicObject dy) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("skipCheckDataPermission", "true");
        option.setVariableValue("ishasright", "true");
        OperationServiceImpl operationService = new OperationServiceImpl();
        RequestContext context = RequestContext.get();
        RequestContext requestContext = RequestContextUtils.copyRequestContext(context, String.valueOf(dy.getLong("dealuser.id")),dy.getString("dealuser.name"));
        RequestContext.set(requestContext);
        try {
            operationService.localInvokeOperation("consent", new DynamicObject[]{dy}, option);
        } finally {
            RequestContext.set(context);
        }
    }
}
