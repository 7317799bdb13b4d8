/*
 * Drives the appointment qualification-review bill form. preOpenForm runs before the view exists:
 * it resolves the bill id, loads the review status, handlers and employee name, and cancels the
 * open when the status is not-triggered or deleted or when the current user is not a handler.
 * Otherwise it sets a caption containing the employee name. beforeBindData fills the header,
 * person card and appointment panels. afterBindData locks completed bills to view-only. After a
 * successful "consent" operation the view is refreshed, so binding runs again and can apply that
 * lock.
 */
package kd.tdc.cadm.formplugin.web.appointaudit;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.tdc.cadm.bussiness.application.service.AuditBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.CadmFormService;
import kd.tdc.cadm.common.enums.AppointAuditStatusEnum;

public final class AppointAuditEdit extends HRCoreBaseBillEdit {

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        CadmFormService cadmFormService = new CadmFormService();
        // 显示单据头
        cadmFormService.showBillHead(getView(), "headbillinfo");
        // 显示当前基础信息
        cadmFormService.showPersonInfoCard(getView(), "personcardflex");
        // 显示任免信息
        cadmFormService.showAppointInfoFlex(getView(), "appointinfo");
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        AuditBillApplicationService auditBillApplicationService = new AuditBillApplicationService();
        BillShowParameter billShowParameter = (BillShowParameter)e.getSource();
        // A "formPkId" custom parameter, passed as a string, overrides whatever pkId the show
        // parameter already carries; a non-numeric value makes Long.valueOf throw.
        String pkId = (String)billShowParameter.getCustomParam("formPkId");
        if (HRStringUtils.isNotEmpty(pkId)) {
            billShowParameter.setPkId(Long.valueOf(pkId));
        }
        // Only the three fields needed for the checks and the caption are loaded, keyed by the
        // pkId that is now on the show parameter.
        DynamicObject auditBill = auditBillApplicationService.queryOne("appoauditstatus,activityins.handlers,employee.name", billShowParameter.getPkId());
        String appointAuditStatus = auditBill == null ? null : auditBill.getString("appoauditstatus");

        // 单据未触发或已删除时，访问链接失效
        if (auditBill == null || AppointAuditStatusEnum.NOT_TRIGGER.getNumber().equals(appointAuditStatus)
            || AppointAuditStatusEnum.DEL.getNumber().equals(appointAuditStatus)) {
            e.setCancelMessage(ResManager.loadKDString("当前单据状态已发生变更，您的访问链接已失效。", "AppointAuditEdit_0", "tdc-cadm-formplugin", new Object[0]));
            // Setting the cancel flag on this event stops the form from opening, and the message
            // is shown instead; the return skips the handler check.
            e.setCancel(true);
            return;
        }

        // 校验当前用户是否为处理人
        List<Long> handlerIds = auditBill.getDynamicObjectCollection("activityins.handlers").stream().map(
            (value) -> {
                // Each handler row is a base-data reference, and fbasedataid_id holds the
                // referenced handler's id.
                return value.getLong("fbasedataid_id");
            }).collect(Collectors.toList());
        long currUserId = RequestContext.get().getCurrUserId();
        // currUserId is boxed to Long for contains, so it is compared by value against the Long
        // ids in the list.
        if (!handlerIds.contains(currUserId)) {
            e.setCancelMessage(ResManager.loadKDString("你没有当前单据的处理权限，请联系管理员。", "AppointAuditEdit_1", "tdc-cadm-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        //设置动态标题
        String empName = auditBill.getString("employee.name");
        // {0} is replaced by the employee name, so an employee named X gets the caption "资格审查-X".
        String caption = ResManager.loadKDString("资格审查-{0}", "AppointAuditEdit_2", "tdc-cadm-formplugin", new Object[]{empName});
        billShowParameter.setCaption(caption);

    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        String appoAuditStatus =
            this.getModel().getDataEntity().getString("appoauditstatus");
        // 如果单据被审核完了，设置单据仅可视
        if (AppointAuditStatusEnum.COMPLETE.getNumber().equals(appoAuditStatus)) {
            // The status is read after binding, so it reflects the loaded bill; a completed review
            // can then only be viewed.
            this.getView().setStatus(OperationStatus.VIEW);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("consent".equals(operateKey)
            && args.getOperationResult().isSuccess()) {
            // 审核通过后刷新页面
            this.getView().invokeOperation("refresh");
        }

    }
}
