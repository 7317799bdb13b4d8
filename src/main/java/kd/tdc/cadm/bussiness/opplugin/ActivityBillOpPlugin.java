/*
 * Operation plug-in of the bills of the appointment's activities: issue (cadm_appointissue),
 * qualification review (cadm_appointaudit), review (cadm_reviewbill), examine (cadm_examinebill),
 * publicity (cadm_publicity) and release (cadm_appointrelease). It refuses a reject of a bill that
 * is not waiting for its handler (to be issued, to be audited, to be reviewed or in review, to be
 * started or in examination, to be publicized again or at all, to be released again or at all) and
 * a withdraw of a publicity or release that has not been set. A batch issue from the issue list
 * (listbatchconsent) stores on each bill what the bill page's consent stores: the handler and issue
 * time as the page sets them, and the values of the batch issue dialog (variable batchIssueParams,
 * Base64) that are fields of the bill. A withdraw of a publicity given the batches that passed
 * (variable batchNumList, JSON) withdraws the other bills of the chosen bill's batch with it.
 */
package kd.tdc.cadm.bussiness.opplugin;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.OperationPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.application.service.PublicityBillApplicationService;
import kd.tdc.cadm.common.enums.AppointAuditStatusEnum;
import kd.tdc.cadm.common.enums.nominate.IssueStatusEnum;
import kd.tdc.cadm.common.enums.nominate.IssueTypeEnum;
import kd.tdc.cadm.common.enums.nominate.PublicityStatusEnum;
import kd.tdc.cadm.common.enums.nominate.ReleaseStatusEnum;
import kd.tdc.cadm.common.enums.nominate.ReviewStatusEnum;
import kd.tdc.cadm.common.enums.tenure.ExamineStatusEnum;

public class ActivityBillOpPlugin implements OperationPlugin {

    private static final String MODULE = "tdc-cadm-opplugin";
    private static final String BATCH_ISSUE_PARAMS = "batchIssueParams";
    private static final String BATCH_NUM_LIST = "batchNumList";

    @Override
    public String validate(String operateKey, DynamicObject row, OperateOption option) {
        String entity = row.getDynamicObjectType().getName();
        if ("withdraw".equals(operateKey)) {
            return withdrawError(entity, row);
        }
        return "reject".equals(operateKey) ? rejectError(entity, row) : null;
    }

    @Override
    public void execute(String operateKey, DynamicObject row, OperateOption option) {
        String entity = row.getDynamicObjectType().getName();
        if ("listbatchconsent".equals(operateKey) && option.containsVariable(BATCH_ISSUE_PARAMS)) {
            batchIssue(row, SerializationUtils.deSerializeFromBase64(option.getVariableValue(BATCH_ISSUE_PARAMS)));
        }
        if ("withdraw".equals(operateKey) && "cadm_publicity".equals(entity) && option.containsVariable(BATCH_NUM_LIST)) {
            withdrawBatch(row, option);
        }
    }

    /**
     * 批量签发: the handler (kept, else the current user) and the issue time (now, unless an offline
     * bill holds one) as IssueBillEdit sets them, then the dialog's values that are bill fields.
     */
    private static void batchIssue(DynamicObject row, Map<String, Object> params) {
        if (row.getDynamicObject("issuehandler") == null) {
            row.set("issuehandler", RequestContext.get().getCurrUserId());
        }
        if (row.getDate("issuetime") == null || !IssueTypeEnum.OFFLINE.getNumber().equals(row.getString("issuetype"))) {
            row.set("issuetime", new Date());
        }
        DataEntityPropertyCollection properties = row.getDataEntityType().getProperties();
        params.forEach((field, value) -> {
            if (properties.containsKey(field)) {
                row.set(field, value);
            }
        });
        new HRBaseServiceHelper("cadm_appointissue").updateOne(row);
    }

    /** 按批次撤回: runs the same withdraw (without the batches) on the other bills of the row's batch. */
    private static void withdrawBatch(DynamicObject row, OperateOption option) {
        String batchNum = row.getString("pubbatchnum");
        if (HRStringUtils.isBlank(batchNum) || !JSON.parseArray(option.getVariableValue(BATCH_NUM_LIST), String.class).contains(batchNum)) {
            return;
        }
        Object[] others = Arrays.stream(new PublicityBillApplicationService().getByPubBatchNum("id", batchNum))
            .map(DynamicObject::getPkValue).filter(pk -> !pk.equals(row.getPkValue())).toArray();
        OperateOption batchOption = option.copy();
        batchOption.removeVariable(BATCH_NUM_LIST);
        OperationServiceHelper.executeOperate("withdraw", "cadm_publicity", others, batchOption);
    }

    private static String rejectError(String entity, DynamicObject row) {
        switch (entity) {
            case "cadm_appointissue":
                return IssueStatusEnum.TOBE_ISSUE.getNumber().equals(row.getString("issuestatus")) ? null
                    : ResManager.loadKDString("操作失败。仅可操作签发状态为“待签发”的数据。", "ActivityBillOpPlugin_0", MODULE);
            case "cadm_appointaudit":
                return AppointAuditStatusEnum.TO_BE_AUDIT.getNumber().equals(row.getString("appoauditstatus")) ? null
                    : ResManager.loadKDString("操作失败。仅可操作审查状态为“{0}”的数据。", "ActivityBillOpPlugin_1", MODULE,
                        AppointAuditStatusEnum.TO_BE_AUDIT.getName());
            case "cadm_reviewbill":
                return ReviewStatusEnum.canReview(row.getString("reviewstatus")) ? null
                    : ResManager.loadKDString("操作失败。仅可操作评议状态为“待评议/评议中”的数据。", "ActivityBillOpPlugin_2", MODULE);
            case "cadm_examinebill":
                String examineStatus = row.getString("examinestatus");
                return ExamineStatusEnum.TO_BE_EXAMINE.getNumber().equals(examineStatus)
                    || ExamineStatusEnum.IN_EXAMINE.getNumber().equals(examineStatus) ? null
                    : ResManager.loadKDString("操作失败。仅可操作考察状态为“待启动/考察中”的数据。", "ActivityBillOpPlugin_3", MODULE);
            case "cadm_publicity":
                return PublicityStatusEnum.canBePublicity(row.getString("pubstatus")) ? null
                    : ResManager.loadKDString("操作失败。仅可操作公示状态为“待公示/待重新公示”的数据。", "ActivityBillOpPlugin_4", MODULE);
            case "cadm_appointrelease":
                return ReleaseStatusEnum.canBeRelease(row.getString("releasestatus")) ? null
                    : ResManager.loadKDString("操作失败。仅可操作发布状态为“{0}/{1}”的数据。", "ActivityBillOpPlugin_5", MODULE,
                        ReleaseStatusEnum.BE_RELEASE.getName(), ReleaseStatusEnum.RE_PUBLICIZED.getName());
            default:
                return null;
        }
    }

    private static String withdrawError(String entity, DynamicObject row) {
        if ("cadm_publicity".equals(entity) && !PublicityStatusEnum.canBeWithdraw(row.getString("pubstatus"))) {
            return ResManager.loadKDString("操作失败。仅可撤回公示状态为“{0}/{1}/{2}”的数据。", "ActivityBillOpPlugin_6", MODULE,
                PublicityStatusEnum.BE_EFFECTIVE.getName(), PublicityStatusEnum.IN_PUBLIC.getName(),
                PublicityStatusEnum.BE_SUBMIT.getName());
        }
        if ("cadm_appointrelease".equals(entity) && !ReleaseStatusEnum.canBeWithdraw(row.getString("releasestatus"))) {
            return ResManager.loadKDString("操作失败。仅可撤回发布状态为“{0}”的数据。", "ActivityBillOpPlugin_7", MODULE,
                ReleaseStatusEnum.BE_EFFECTIVE.getName());
        }
        return null;
    }
}
