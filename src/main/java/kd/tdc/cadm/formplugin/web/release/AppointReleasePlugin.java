/*
 * Runs the appointment release bill form. preOpenForm runs first: it takes the bill id from the
 * "formPkId" custom parameter, refuses bills that are not triggered and users who are not
 * handlers, and sets view mode and caption. On bind, missing batch and file numbers are drawn from
 * code rules, and buttons and fields are shown or locked by release status. A release passes date
 * and status checks in beforeDoOperation and then invokes "submitafterrelease", either directly or
 * after a Yes in confirmCallBack. afterDoOperation refreshes on success. Withdraw and template
 * preview are handed to form service classes.
 */
package kd.tdc.cadm.formplugin.web.release;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.cadm.bussiness.application.service.CadmFormService;
import kd.tdc.cadm.bussiness.application.service.ReleaseBillApplicationService;
import kd.tdc.cadm.bussiness.infrastructure.utils.CastUtils;
import kd.tdc.cadm.bussiness.infrastructure.utils.DateUtil;
import kd.tdc.cadm.common.enums.nominate.ReleaseStatusEnum;
import kd.tdc.cadm.formplugin.web.formservice.AppointBatchWithdrawFormService;
import kd.tdc.cadm.formplugin.web.formservice.PrintFormService;

/**
 * description: 发布表单插件
 *
 */
public final class AppointReleasePlugin extends HRDataBaseEdit implements BeforeF7SelectListener {

    /**
     * Callback id shared by the confirm dialog built in validateReleaseDate and the check in
     * confirmCallBack; both must use this same value or the Yes answer is never acted on.
     */
    private static final String RELEASE_CONFIRM = "releaseConfirm";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 控件添加点击事件监听
        this.addClickListeners("release");
        // Only "previewfile" has a branch in click below.
        this.addClickListeners("previewfile");
        // 单据模板添加过滤监听
        BasedataEdit printTplEdit = (BasedataEdit) this.getView().getControl("relsprinttpl");
        // Registers this plugin so beforeF7Select can narrow the template lookup; the cast
        // requires relsprinttpl to be a basedata field.
        printTplEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // releaseBill is the model's live entity, so the set calls below change form data
        // directly.
        DynamicObject releaseBill = this.getModel().getDataEntity();
        String releaseStatus = releaseBill.getString("releasestatus");

        // The "release" visibility set here is replaced by the next line, which decides it from
        // canBeRelease alone; only bar_save stays governed by this check.
        if (ReleaseStatusEnum.BE_EFFECTIVE.getNum().equals(releaseStatus)) {
            this.getView().setVisible(Boolean.FALSE, "release", "bar_save");
        }
        this.getView().setVisible(ReleaseStatusEnum.canBeRelease(releaseStatus), "release");
        this.getView().setVisible(ReleaseStatusEnum.canBeWithdraw(releaseStatus), "withdraw");

        // A re-publicized bill that already has a batch number gets a fresh batch number and file
        // number, so the two empty-checks below then skip. With status BE_RELEASE and an empty
        // batch number, only the lower blocks fire.
        if (!HRStringUtils.isEmpty(releaseBill.getString("relsbatchnum")) &&
                ReleaseStatusEnum.RE_PUBLICIZED.getNum().equals(this.getModel().getDataEntity()
                        .getString("releasestatus"))){
            // 如果当前单据状态为【重新发布】，则生成新的批号
            String releaseBatchId = CodeRuleServiceHelper.readNumber("cadm_appointrelease", releaseBill,
                    String.valueOf(RequestContext.get().getOrgId()));
            // Replaces the old batch number in the entity; the file number is replaced the same
            // way just after.
            releaseBill.set("relsbatchnum", releaseBatchId);
            // 发布文号
            String fileId = CodeRuleServiceHelper.readNumber("cadm_releasebasebill", releaseBill,
                    String.valueOf(RequestContext.get().getOrgId()));
            releaseBill.set("relsfilenum", fileId);
        }

        // Fills numbers for a bill that has none yet; each code rule draw is made for the current
        // org id.
        if (HRStringUtils.isEmpty(releaseBill.getString("relsbatchnum"))){
            // 获取编码规则的下一个编码
            String releaseBatchId = CodeRuleServiceHelper.readNumber("cadm_appointrelease",
                    releaseBill, String.valueOf(RequestContext.get().getOrgId()));
            releaseBill.set("relsbatchnum", releaseBatchId);
        }
        // 发布文号
        if (HRStringUtils.isEmpty(releaseBill.getString("relsfilenum"))){
            String fileId = CodeRuleServiceHelper.readNumber("cadm_releasebasebill",
                    releaseBill, String.valueOf(RequestContext.get().getOrgId()));
            releaseBill.set("relsfilenum", fileId);
        }
        // Clears the changed flag, so the numbers filled in above do not count as user edits.
        this.getModel().setDataChanged(Boolean.FALSE);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        CadmFormService cadmFormService = new CadmFormService();

        // 表头显示图片样式
        cadmFormService.showBillHead(this.getView(), "headbillinfo");

        // 显示人员信息
        showPersonInfo();

        // 显示任命信息
        showAppointInfo();

        // Read after the panels are drawn; the three status checks below are mutually exclusive.
        String releaseStatus = this.getModel().getDataEntity().getString("releasestatus");

        // Completed bills switch the whole view to read-only.
        if (ReleaseStatusEnum.COMPLETED.getNum().equals(releaseStatus)) {
            this.getView().setStatus(OperationStatus.VIEW);
        }

        if (ReleaseStatusEnum.BE_EFFECTIVE.getNum().equals(releaseStatus)) {
            this.getView().setEnable(Boolean.FALSE, "releasetime", "signer",
                    "signdate", "relsprinttpl");
        }

        // A re-publicized bill reopens the four fields that an effective bill locks.
        if (ReleaseStatusEnum.RE_PUBLICIZED.getNum().equals(releaseStatus)) {
            this.getView().setEnable(Boolean.TRUE, "releasetime", "signer",
                    "signdate", "relsprinttpl");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AppointBatchWithdrawFormService withdrawService = new AppointBatchWithdrawFormService();
        // 接口调取任命发布相关服务
        ReleaseBillApplicationService releaseBillApplicationService =
                new  ReleaseBillApplicationService();
        // Assumes the event source is an AbstractOperate, as for form operations.
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        // Compares the status held in the form with the status re-read from storage for the same
        // id. For example, a bill opened as BE_RELEASE and withdrawn elsewhere since then differs,
        // so the save is cancelled with an error.
        if ("save".equals(operateKey)){
            String oldStatus = this.getModel().getDataEntity().getString("releasestatus");
            Object pkValue = this.getModel().getDataEntity().getPkValue();
            List<Long> pkIds = new ArrayList<>();
            // The primary key goes through toString, so any numeric boxed key parses into Long.
            pkIds.add(Long.valueOf(pkValue.toString()));
            DynamicObject[] releaseBill =
                    releaseBillApplicationService.getOriginalReleaseBillById("releasestatus", pkIds);

            if (!Objects.isNull(releaseBill) &&
                    !oldStatus.equals(releaseBill[0].getString("releasestatus"))){
                this.getView().showErrorNotification(ResManager.loadKDString(
                        "当前单据状态已发生变更，请重新打开页面。",
                        "AppointReleasePlugin_0", "tdc-cadm-formplugin"));
                args.setCancel(true);
            }
        }

        // If either date is empty the method returns here, so the status check and the
        // "submitafterrelease" call below are skipped as well.
        if ("release".equals(operateKey)){
            DynamicObject releaseBill = this.getModel().getDataEntity();

            // 发布日期
            Date releaseDate = releaseBill.getDate("releasetime");
            // 签发日期
            Date signDate = releaseBill.getDate("signdate");

            if (releaseDate == null || signDate == null){
                return;
            }

            // A signing date later than the release date cancels the release with an error.
            if (validateSignDate(releaseDate, signDate)){
                args.setCancel(true);
                return;
            }
            // 发布日期小于当前日期，弹出提示确认框
            if (validateReleaseDate(releaseDate)){
                // A past release date cancels this run; submission then continues only from
                // confirmCallBack when the user answers Yes.
                args.setCancel(true);
                return;
            }
        }

        // Reached only after both date checks have passed.
        if ("release".equals(operateKey)){
            // 仅“待发布/待重新发布”状态的单据可提交发布
            if (validateReleaseStatus()){
                args.setCancel(true);
                return;
            }

            // The submission itself is the separate "submitafterrelease" operation;
            // afterDoOperation refreshes the view when it succeeds.
            getView().invokeOperation("submitafterrelease");
        }else if ("withdraw".equals(operateKey)){// 撤回
            // The withdraw service receives the event args and may cancel the operation.
            withdrawService.beforeWithdrawOperationWithSingle(args, this);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AppointBatchWithdrawFormService withdrawService = new AppointBatchWithdrawFormService();
        String operateKey = args.getOperateKey();

        // Refreshing reloads the bill, so beforeBindData and afterBindData apply the visibility
        // rules again for the new status.
        if ("submitafterrelease".equals(operateKey) && args.getOperationResult().isSuccess()){
            getView().invokeOperation("refresh");
        }

        if ("withdraw".equals(operateKey)){// 撤回
            // Refresh after withdraw is left to the withdraw service.
            withdrawService.refreshAfterDoOperation(args, this);
        }
    }

    /**
     * 弹出框关闭回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        AppointBatchWithdrawFormService withdrawService = new AppointBatchWithdrawFormService();
        // The returned data is cast to a String-keyed map; a null or empty map skips the withdraw
        // callback.
        Map<String, Object> returnMap = CastUtils.castMap(closedCallBackEvent.getReturnData(), String.class);
        String actionId = closedCallBackEvent.getActionId();

        // 撤回动作回调方法
        if("withdraw_all".equals(actionId) && !CollectionUtils.isEmpty(returnMap)){
            // Handles the result of the "withdraw_all" dialog that the withdraw service opened.
            withdrawService.withdrawAllCloseCallBack(returnMap, this);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // 提交发布
        if (RELEASE_CONFIRM.equals(messageBoxClosedEvent.getCallBackId()) &&
                "Yes".equals(messageBoxClosedEvent.getResultValue())){
            // Here submission and refresh are invoked one after the other. On the direct path,
            // refresh waits for a successful result in afterDoOperation.
            getView().invokeOperation("submitafterrelease");
            getView().invokeOperation("refresh");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Only relsprinttpl registered this listener, but the name is still checked before filters
        // are added.
        String fieldKey = beforeF7SelectEvent.getProperty().getName();

        if (HRStringUtils.equals("relsprinttpl", fieldKey)) {
            // Limits the template lookup to templates for the cadm_appointissue form whose enable
            // flag is "1".
            QFilter entityQFilter = new QFilter("formid.number", "=", "cadm_appointissue");
            QFilter enableQFilter = new QFilter("enable", "=", "1");
            beforeF7SelectEvent.addCustomQFilter(entityQFilter);
            beforeF7SelectEvent.addCustomQFilter(enableQFilter);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // A new print service is created on every click.
        PrintFormService PRINT_FORM_SERVICE = new PrintFormService();
        Control sControl = (Control) evt.getSource();
        String fieldName = sControl.getKey();
        DynamicObject dataEntity = this.getModel().getDataEntity();

        // 校验模板信息
        if ("previewfile".equals(fieldName)) {
            // The template number is read through the relsprinttpl reference; it is empty when no
            // template is chosen.
            String printTplNumber = dataEntity.getString("relsprinttpl.number");

            // With no template a tip is shown and the check below skips the preview.
            if (HRStringUtils.isEmpty(printTplNumber)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择“发布模板”。",
                        "AppointReleasePlugin_2", "tdc-cadm-formplugin"));
            }

            // 获取预览数据的主键
            List<Object> selectList = PRINT_FORM_SERVICE.getPkIdList(dataEntity, "relsbatchnum");

            // Builds the PDF address from the page id, the cadm_appointrelease entity, extra
            // parameters carrying the keys found by relsbatchnum, and the template id, then opens
            // the preview.
            if (!HRStringUtils.isEmpty(printTplNumber)) {
                String pdfURL = PRINT_FORM_SERVICE.buildPdfURL(this.getView().getPageId(),
                        "cadm_appointrelease",
                        PRINT_FORM_SERVICE.createPdfExtParam(dataEntity,
                                selectList, "cadm_appointrelease"),
                        dataEntity.getString("relsprinttpl.id"));
                PRINT_FORM_SERVICE.previewFile(this.getView(), pdfURL);
            }
        }
    }

    /**
     * 需先重写 loadCustomControlMetas()，传递formPkId到页面
     * @param e LoadCustomControlMetasArgs
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // Applies "formPkId" as a String key when control metadata loads; preOpenForm applies the
        // same parameter as a Long.
        BillShowParameter billShowParameter = (BillShowParameter)e.getSource();
        String pkId = (String)billShowParameter.getCustomParam("formPkId");
        if (HRStringUtils.isNotEmpty(pkId)){
            billShowParameter.setPkId(pkId);
        }
    }

    /**
     * 1.添加权限：单据当前处理人为登录用户方可显示页面内容，否则给出提示信息“你没有当前单据的处理权限，请联系管理员。”
     * 2.发布结束/终止：打开后单据状态为“发布完成/任命终止”，打开单据详情页面；
     * 3.未触发：页面提示“当前单据状态已发生变更，您的访问链接已失效”；
     * @param e PreOpenFormEventArgs
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 接口调取任命发布相关服务
        ReleaseBillApplicationService releaseBillApplicationService =
                new  ReleaseBillApplicationService();
        BillShowParameter billShowParameter = (BillShowParameter)e.getSource();
        String pkId = (String)billShowParameter.getCustomParam("formPkId");
        if (HRStringUtils.isNotEmpty(pkId)){
            // Without "formPkId", the key the form was opened with is kept.
            billShowParameter.setPkId(Long.valueOf(pkId));
        }

        // The cast requires the show parameter's key to be a Long at this point.
        List<Long> pkIds = Lists.newArrayList((Long)billShowParameter.getPkId());
        // Loads the status, handler ids and employee name for this one bill id.
        DynamicObject[] bills = releaseBillApplicationService.getOriginalReleaseBillById(
                "releasestatus,activityins.handlers.fbasedataid_id,employee.name", pkIds);

        // Status and employee name come from the first returned row only.
        DynamicObject bill = bills.length == 0 ? null : bills[0];
        String releaseStatus = bill == null ? null : bill.getString("releasestatus");

        // An untriggered or deleted bill is refused before the handler check, with an expired link message.
        if(bill == null || ReleaseStatusEnum.NOT_TRIGGER.getNum().equals(releaseStatus)){
            e.setCancelMessage(ResManager.loadKDString("当前单据状态已发生变更，您的访问链接已失效。",
                    "AppointReleasePlugin_8", "tdc-cadm-formplugin"));
            e.setCancel(true);
            return;
        }
        // Collects the handler id from every returned row.
        List<Long> userIds = Arrays.stream(bills)
                .map(dynamicObject ->
                        dynamicObject.getLong("activityins.handlers.fbasedataid_id"))
                .collect(Collectors.toList());
        long currUserId = RequestContext.get().getCurrUserId();

        // 当前单据的处理人为登录用户方可显示页面内容，否则给出提示信息
        if (!userIds.contains(currUserId)){
            // A user who is not among the handlers cannot open the form.
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("你没有当前单据的处理权限，请联系管理员。",
                    "AppointReleasePlugin_9", "tdc-cadm-formplugin"));
            return;
        }

        // Completed or terminated bills open read-only.
        if(ReleaseStatusEnum.COMPLETED.getNum().equals(releaseStatus) ||
                ReleaseStatusEnum.TERMINATED.getNum().equals(releaseStatus)){
            billShowParameter.setStatus(OperationStatus.VIEW);
        }
        String personName = bill.getString("employee.name");

        // The employee name fills the "{0}" slot, so a name N gives the caption "发布-N".
        String caption = ResManager.loadKDString("发布-{0}",
                "AppointReleasePlugin_10", "tdc-cadm-formplugin", personName);

        billShowParameter.setCaption(caption);

    }

    /**
     * 显示人员信息
     */
    private void showPersonInfo(){
        // Fills the "personpanel" container with the person card.
        CadmFormService cadmFormService = new CadmFormService();

        // 显示人员信息
        cadmFormService.showPersonInfoCard(this.getView(),"personpanel");
    }

    /**
     * 显示任命信息
     */
    private void showAppointInfo(){
        CadmFormService cadmFormService = new CadmFormService();
        List<String> pageList = new ArrayList<>();
        pageList.add("recommendedsourceflex");
        pageList.add("attachmentpanel");
        // The two listed panels are passed along with the "appointinfo" container.
        cadmFormService.showAppointInfoFlex(this.getView(),"appointinfo", pageList);
    }

    /**
     * 校验签发日期应早于或等于发布日期
     * @param releaseDate 发布日期
     * @param signDate    签发日期
     */
    private boolean validateSignDate(Date releaseDate, Date signDate){
        // When dayAfter reports signDate after releaseDate, an error is shown and true tells the
        // caller to cancel.
        if (DateUtil.dayAfter(signDate, releaseDate)){
            this.getView().showErrorNotification(
                    ResManager.loadKDString(
                            "“签发日期”应早于或等于“发布日期”。",
                            "AppointReleasePlugin_4", "tdc-cadm-formplugin"));
            return true;
        }
        return false;
    }

    /**
     * 发布日期小于当前日期，弹出提示确认框
     * @param releaseDate 发布日期
     */
    private boolean validateReleaseDate(Date releaseDate){
        // Both dates are cut to the day, so a release today at 08:00 checked at 15:00 is not
        // treated as past.
        Date currDate = HRDateTimeUtils.truncateDate(new Date());
        releaseDate = HRDateTimeUtils.truncateDate(releaseDate);

        if (releaseDate.before(currDate)){
            // The listener carries RELEASE_CONFIRM so the answer reaches confirmCallBack.
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(RELEASE_CONFIRM);
            this.getView().showConfirm(ResManager.loadKDString(
                    "“发布日期”早于当前日期，请谨慎选择。",
                    "AppointReleasePlugin_5", "tdc-cadm-formplugin"),
                    MessageBoxOptions.OKCancel, confirmCallBackListener);
            // Returns true while the confirm is still open; the caller cancels, and submission
            // resumes only on a Yes.
            return true;
        }
        return false;
    }

    /**
     * 单据状态不为“待发布/待重新发布”时无法提交，
     * 并提示“操作失败。仅可提交发布状态为“待发布/待重新发布”的数据。”
     */
    private boolean validateReleaseStatus(){
        String releaseStatus = this.getModel().getDataEntity().getString("releasestatus");
        // Only BE_RELEASE and RE_PUBLICIZED pass; any other status, or an empty status, shows the
        // error and returns true to cancel.
        if (!ReleaseStatusEnum.BE_RELEASE.getNum().equals(releaseStatus)
                && !ReleaseStatusEnum.RE_PUBLICIZED.getNum().equals(releaseStatus)){
            this.getView().showErrorNotification(
                    ResManager.loadKDString(
                            "操作失败。仅可提交发布状态为“待发布/待重新发布”的数据。",
                            "AppointReleasePlugin_6", "tdc-cadm-formplugin"));
            return true;
        }
        return false;
    }

}
