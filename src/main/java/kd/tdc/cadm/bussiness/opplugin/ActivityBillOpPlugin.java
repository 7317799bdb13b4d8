/*
 * Operation plug-in of the bills of the appointment's activities: issue (cadm_appointissue),
 * qualification review (cadm_appointaudit), review (cadm_reviewbill), examine (cadm_examinebill),
 * publicity (cadm_publicity) and release (cadm_appointrelease). It refuses a reject of a bill that
 * is not waiting for its handler (to be issued, to be audited, to be reviewed or in review, to be
 * started or in examination, to be publicized again or at all, to be released again or at all) and
 * a withdraw of a publicity or release that has not been set.
 */
package kd.tdc.cadm.bussiness.opplugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.stub.OperationPlugin;
import kd.tdc.cadm.common.enums.AppointAuditStatusEnum;
import kd.tdc.cadm.common.enums.nominate.IssueStatusEnum;
import kd.tdc.cadm.common.enums.nominate.PublicityStatusEnum;
import kd.tdc.cadm.common.enums.nominate.ReleaseStatusEnum;
import kd.tdc.cadm.common.enums.nominate.ReviewStatusEnum;
import kd.tdc.cadm.common.enums.tenure.ExamineStatusEnum;

public class ActivityBillOpPlugin implements OperationPlugin {

    private static final String MODULE = "tdc-cadm-opplugin";

    @Override
    public String validate(String operateKey, DynamicObject row, OperateOption option) {
        String entity = row.getDynamicObjectType().getName();
        if ("withdraw".equals(operateKey)) {
            return withdrawError(entity, row);
        }
        return "reject".equals(operateKey) ? rejectError(entity, row) : null;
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
