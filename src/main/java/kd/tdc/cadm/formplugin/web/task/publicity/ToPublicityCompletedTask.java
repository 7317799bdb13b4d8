/*
 * Moves publicity bills from in-publicity to the submit status once their end date has passed, and
 * notifies each bill's handler by template message. Every in-publicity bill is loaded together
 * with its handler and nomination references. Each bill whose end day is before the run's day gets
 * a message that links to its publicity form, and then has its status, modifier and modify time
 * set. Only those changed bills are collected and saved in one update call.
 */
package kd.tdc.cadm.formplugin.web.task.publicity;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.url.UrlService;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.tdc.cadm.bussiness.application.external.BosMessageService;
import kd.tdc.cadm.bussiness.application.service.PublicityBillApplicationService;
import kd.tdc.cadm.bussiness.infrastructure.utils.UrlBuilder;
import kd.tdc.cadm.common.enums.nominate.PublicityStatusEnum;

/**
 * 个公示中转公示完成
 * Public turn public completed
 */
public class ToPublicityCompletedTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(ToPublicityCompletedTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        PublicityBillApplicationService publicityBillApplicationService = new PublicityBillApplicationService();
        DynamicObject[] pubBills = publicityBillApplicationService.queryByPubStatus(
                "id,pubstatus,dealuser,pubenddate,nominatebill,modifier,modifytime",
                PublicityStatusEnum.IN_PUBLIC.getPubStatus());
        if (HRObjectUtils.isEmpty(pubBills)) {
            // 为空直接返回
            // Is empty return
            LOG.info("There-is-no-data-to-update");
            return;
        }
        Date currentDate = new Date();
        long currUserId = requestContext.getCurrUserId();
        // Collects just the bills changed in this run, so the final update leaves untouched
        // in-publicity bills out.
        DynamicObjectCollection pubList = new DynamicObjectCollection();
        Arrays.stream(pubBills).forEach(pubBill -> {
            // Bills without an end date stay in publicity and get no message.
            if (Objects.isNull(pubBill.getDate("pubenddate"))) {
                return;
            }
            if (HRDateTimeUtils.dayBefore(pubBill.getDate("pubenddate"), currentDate)) {
                long pubId = pubBill.getLong("id");
                long nominateId = pubBill.getLong("nominatebill.id");
                // The message has a single recipient, the handler referenced on the bill.
                List<Long> userIds = Collections.singletonList(pubBill.getLong("dealuser.id"));
                LOG.info("ToPublicityCompletedTask-sendMessage-userIds:{}", userIds);
                // The link opens the cadm_publicity form for this bill by passing its id as
                // formPkId on the domain context URL.
                String contentUrl = new UrlBuilder(UrlService.getDomainContextUrl(), "cadm_publicity")
                        .setParameter("formPkId", String.valueOf(pubId)).builder();
                // The nomination id and the publicity id are both passed with the cadm_gswc
                // template, so the message refers to this bill and its nomination.
                BosMessageService.sendTemplateMessage(contentUrl, userIds, nominateId, "cadm_publicity", "cadm_gswc",
                        pubId);
                pubBill.set("pubstatus", PublicityStatusEnum.BE_SUBMIT.getPubStatus());
                pubBill.set("modifier", currUserId);
                pubBill.set("modifytime", currentDate);
                pubList.add(pubBill);
            }
        });
        // 保存更新修改后的公示单
        // Save and update the modified public form
        publicityBillApplicationService.update(pubList.toArray(new DynamicObject[0]));
    }
}
