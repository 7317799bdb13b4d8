/*
 * Drives the edit form of a publicity bill for a nominated person and follows the bill through its
 * publicity states. On opening, preOpenForm refuses bills whose link has lapsed and users who are
 * not handlers. Before binding, buttons and panels are shown by "pubstatus"; after binding, the
 * batch and file numbers come from code rules. When the publicity operation succeeds,
 * afterDoOperation compares today with the start and end dates and either saves a waiting status
 * or asks for confirmation. confirmCallBack then checks the "haspubperm" operation and saves the
 * new status through buildAndSavePublicityInfo, which refreshes the view.
 */
package kd.tdc.cadm.formplugin.web.publicity;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.tdc.cadm.bussiness.application.service.CadmFormService;
import kd.tdc.cadm.bussiness.application.service.PublicityBillApplicationService;
import kd.tdc.cadm.bussiness.infrastructure.utils.CastUtils;
import kd.tdc.cadm.common.enums.nominate.PublicityStatusEnum;
import kd.tdc.cadm.formplugin.web.formservice.AppointBatchWithdrawFormService;
import kd.tdc.cadm.formplugin.web.formservice.AppointPublicityWithdrawFormService;
import kd.tdc.cadm.formplugin.web.formservice.NominateCommonFormService;
import kd.tdc.cadm.formplugin.web.formservice.PrintFormService;

/**
 * The form plugin is also the before-F7 listener of the "pubfile" template field, so
 * beforeF7Select receives that field's lookup events.
 */
public final class PublicityBillEdit extends HRCoreBaseBillEdit implements BeforeF7SelectListener {


    /**
     * 公示
     */
    private static final String PUBLICITY = "publicity";
    /**
     * 撤回公示
     */
    private static final String UN_PUBLICITY = "unpublicity";
    /**
     * 人员信息控件标识
     */
    private static final String TARGET_FLEX_NAME = "perinfo";

    /**
     * 保存
     */
    private static final String SAVE = "bar_save";

    /**
     * 提交
     */
    private static final String SUBMIT = "bar_submit";

    /**
     * 拥有发起公示的权限
     **/
    private static final String HAS_PUB_PERM = "haspubperm";

    /**
     * 任前公示信息展示面板
     */
    private static final String FLEX_NOMINATE = "flexnominate";


    @Override
    public void registerListener(EventObject eve) {
        super.registerListener(eve);
        // The "pubfile" control must be a BasedataEdit for this cast to succeed; registering this
        // plugin here is what routes its lookups to beforeF7Select.
        BasedataEdit pubFile = (BasedataEdit) this.getView().getControl("pubfile");

        //注册pubfile事件
        pubFile.addBeforeF7SelectListener(this);

        // 监听文件预览
        this.addClickListeners("filepreview");

    }

    /**
     * 绑定数据之前触发的事件
     *
     * @param eve 事件参数
     */
    @Override
    public void beforeBindData(EventObject eve) {
        super.beforeBindData(eve);

        // Runs before the data is bound, so buttons and panels already match the loaded status
        // when the form first renders.
        btnShow();
    }


    /**
     * Shows panels and buttons from the current "pubstatus" alone. For example, COMPLETED shows
     * the result panel and disables the four input fields; TERMINATED disables them and shows the
     * result panel only when "pubresult" has a value. In every other status the result panel stays
     * hidden, and this method never re-enables fields. The four buttons follow the
     * PublicityStatusEnum predicates. afterDoOperation calls it again after a successful consent
     * or permission check.
     */
    private void btnShow() {
        IFormView view = this.getView();

        String status = this.getModel().getDataEntity().getString("pubstatus");

        // The panel is hidden first, so the branches below only need to turn it on.
        view.setVisible(Boolean.FALSE, "pubresultflex");
        //公示状态为“已提交”或“已完成”时，结果模块可见，并且填写区域只读
        if (PublicityStatusEnum.BE_SUBMIT.getPubStatus().equals(status) || PublicityStatusEnum.COMPLETED.getPubStatus().equals(status)) {
            view.setVisible(Boolean.TRUE, "pubresultflex");
            view.setEnable(Boolean.FALSE, "pubstartdate", "pubenddate", "pubfile", "pubinstruction");
        }

        // Checked separately from the submitted/completed case because visibility here depends on
        // whether a result has been entered.
        if (PublicityStatusEnum.TERMINATED.getPubStatus().equals(status)) {
            //公示状态为“已终止”时，填写区域只读
            view.setEnable(Boolean.FALSE, "pubstartdate", "pubenddate", "pubfile", "pubinstruction");
            //判断结果是否为空，不为空则可见
            view.setVisible(!HRStringUtils.isEmpty(this.getModel().getDataEntity().getString("pubresult")), "pubresultflex");
        }

        //公示
        this.getView().setVisible(PublicityStatusEnum.canBePublicity(status), PUBLICITY);
        //撤回公示
        this.getView().setVisible(PublicityStatusEnum.canBeWithdraw(status), UN_PUBLICITY);
        //提交
        this.getView().setVisible(PublicityStatusEnum.canSubmit(status), SUBMIT);
        //保存
        this.getView().setVisible(PublicityStatusEnum.canSave(status), SAVE);
    }

    /**
     * 绑定数据之后触发的事件
     *
     * @param eve 事件参数
     */
    @Override
    public void afterBindData(EventObject eve) {
        super.afterBindData(eve);
        CadmFormService cadmFormService = new CadmFormService();
        // Fills the bill header, person card and nomination panel through CadmFormService before
        // the status-dependent field logic below runs.
        cadmFormService.showBillHead(this.getView(), "headbillinfo");
        //设置人员信息展示面板
        cadmFormService.showPersonInfoCard(this.getView(), "perinfo");
        // These two sub-panels are passed along to be hidden inside the nomination panel.
        List<String> hideFlexList = Lists.newArrayList("recommendedsourceflex", "attachmentpanel");
        //设置拟任免信息展示面板
        cadmFormService.showAppointInfoFlex(this.getView(), FLEX_NOMINATE, hideFlexList);

        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        String status = this.getModel().getDataEntity().getString("pubstatus");
        //为“已提交”或“已完成”“已终止”时，结果为必填
        if (PublicityStatusEnum.BE_SUBMIT.getPubStatus().equals(status) || PublicityStatusEnum.COMPLETED.getPubStatus().equals(status) || PublicityStatusEnum.TERMINATED.getPubStatus().equals(status)) {
            // A result is required only once the bill is submitted, completed or terminated. In
            // earlier statuses no result is expected yet, so it stays optional.
            ComboEdit control = this.getControl("pubresult");
            control.setMustInput(true);
        }

        // For BE_PUBLIC and RE_PUBLICIZED, both numbers are always read fresh and overwrite any
        // stored value. For every other status, a number is read only when its field is blank, so
        // existing numbers are kept.
        if (PublicityStatusEnum.BE_PUBLIC.getPubStatus().equals(status) || PublicityStatusEnum.RE_PUBLICIZED.getPubStatus().equals(status)) {

            // The code rule is read for the bill's data and for the organisation of the current
            // request. The batch number uses the "cadm_publicity" rule and the file number uses
            // "cadm_publicitybasebill".
            String batchNum = CodeRuleServiceHelper.readNumber("cadm_publicity", dataEntity, String.valueOf(RequestContext.get().getOrgId()));
            model.setValue("pubbatchnum", batchNum);//生成批次号

            String fileNum = CodeRuleServiceHelper.readNumber("cadm_publicitybasebill", dataEntity, String.valueOf(RequestContext.get().getOrgId()));//生成文件号
            model.setValue("pubfilenum", fileNum);
        } else {
            //批次号
            if (HRStringUtils.isEmpty(dataEntity.getString("pubbatchnum"))) {
                String batchNum = CodeRuleServiceHelper.readNumber("cadm_publicity", dataEntity, String.valueOf(RequestContext.get().getOrgId()));
                model.setValue("pubbatchnum", batchNum);
            }
            //文件号
            if (HRStringUtils.isEmpty(dataEntity.getString("pubfilenum"))) {
                String fileNum = CodeRuleServiceHelper.readNumber("cadm_publicitybasebill", dataEntity, String.valueOf(RequestContext.get().getOrgId()));//生成文件号
                model.setValue("pubfilenum", fileNum);
            }
        }

        //保持数据不弹出数据变更提示
        this.getModel().setDataChanged(false);
        //单据为“已完成”状态时，则锁定为只读状态
        String pubStatus = this.getModel().getDataEntity().getString("pubstatus");
        // Status is read again after the numbers are set. A completed bill is switched to view
        // mode, so nothing can be edited even though numbers may have just been filled.
        if (PublicityStatusEnum.COMPLETED.getPubStatus().equals(pubStatus)) {
            this.getView().setStatus(OperationStatus.VIEW);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Service objects are created fresh for each click; they hold no state between calls.
        PrintFormService printFormService = new PrintFormService();
        PublicityBillApplicationService publicityBillApplicationService = new PublicityBillApplicationService();
        // click事件参数，获取当前点击的对象
        Control sControl = (Control) evt.getSource();
        // 返回被点击的控件的key值
        String fieldName = sControl.getKey();

        // Only the "filepreview" button is handled; other clicks pass through to the base class
        // only.
        if ("filepreview".equals(fieldName)) {
            DynamicObject pubFileDy = this.getModel().getDataEntity().getDynamicObject("pubfile");
            //判断公示模板是否有数据
            if (pubFileDy == null || HRStringUtils.isEmpty(pubFileDy.getString("id"))) {
                // Without a template there is nothing to print, so the user is told to pick one
                // and the preview stops.
                this.getView().showTipNotification(ResManager.loadKDString("请选择“公示模板”。", "PublicityBillEdit_1", "tdc-cadm-formplugin"));
                return;
            }

            DynamicObject dataEntity = this.getModel().getDataEntity();
            //查询出批次号下的所有单据
            DynamicObject[] pubBills = publicityBillApplicationService.getByPubBatchNum("id", dataEntity.getString("pubbatchnum"));
            //造打印需要的所有单据id
            List<Object> selectList = Lists.newArrayList();
            // When no bill shares this batch number, for example a new batch, only this bill's key
            // is printed. Otherwise every bill id in the batch is sent, so one preview covers the
            // whole batch.
            if (HRArrayUtils.isEmpty(pubBills)) {
                selectList.add(dataEntity.getPkValue());
            } else {
                selectList.addAll(Arrays.stream(pubBills)
                        .map(pubBill -> pubBill.getLong("id"))
                        .collect(Collectors.toList()));
            }
            // If the template has no number, nothing is previewed and no message is shown.
            String pinFormId = dataEntity.getString("pubfile.number");
            if (!HRStringUtils.isEmpty(pinFormId)) {
                // The PDF URL is built from the page id, the "cadm_publicity" entity, extra
                // parameters holding the selected ids, and the template id.
                String pdfURL = printFormService.buildPdfURL(this.getView().getPageId(), "cadm_publicity", printFormService.createPdfExtParam(dataEntity, selectList, "cadm_publicity"), dataEntity.getString("pubfile.id"));
                printFormService.previewFile(this.getView(), pdfURL);
            }
        }


    }

    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        NominateCommonFormService nominateCommonFormService = new NominateCommonFormService();
        // The lookup caption is set before the shared commonF7Select applies its own handling to
        // the event.
        beforeF7SelectEvent.getFormShowParameter().setCaption(ResManager.loadKDString("公示模板", "PublicityBillEdit_12", "tdc-cadm-formplugin"));
        nominateCommonFormService.commonF7Select(beforeF7SelectEvent);
    }

    /**
     * 警告框回调监听
     *
     * @param messageBoxClosedEvent 事件参数
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // "inPublicity" is raised by afterDoOperation when today is on or before the end date.
        // Only a "Yes" answer proceeds.
        if ("inPublicity".equals(callBackId)) {
            if ("Yes".equals(messageBoxClosedEvent.getResultValue())) {
                //拥有权限的用户才可发起公示
                OperationResult hasPubPerm = this.getView().invokeOperation("haspubperm");
                if (hasPubPerm == null || !hasPubPerm.isSuccess()) {
                    return;
                }

                // Saves IN_PUBLIC, then locks the form, because the publicity has started.
                buildAndSavePublicityInfo(dataEntity, PublicityStatusEnum.IN_PUBLIC.getPubStatus());

                //设置为只读状态
                this.getView().setStatus(OperationStatus.VIEW);
            }
        }
        // "completed" is raised when the end date is already past. A confirmed answer saves
        // BE_SUBMIT, so the result panel becomes visible and required after the refresh. The form
        // is not locked here.
        if ("completed".equals(callBackId)) {
            if ("Yes".equals(messageBoxClosedEvent.getResultValue())) {
                //拥有权限的用户才可发起公示
                OperationResult hasPubPerm = this.getView().invokeOperation("haspubperm");
                if (hasPubPerm == null || !hasPubPerm.isSuccess()) {
                    return;
                }

                buildAndSavePublicityInfo(dataEntity, PublicityStatusEnum.BE_SUBMIT.getPubStatus());
            }
        }
    }

    /**
     * Shared by every status change. The service persists the new status, then the view shows the
     * success message and runs "refresh" to reload the saved bill. The same message appears for
     * BE_EFFECTIVE, IN_PUBLIC and BE_SUBMIT.
     */
    private void buildAndSavePublicityInfo(DynamicObject dataEntity, String pubBillStatus) {
        PublicityBillApplicationService publicityBillApplicationService = new PublicityBillApplicationService();
        //更新公示单据状态
        publicityBillApplicationService.updatePublicityBillByStatus(dataEntity, pubBillStatus);
        //刷新界面
        IFormView view = this.getView();
        view.showSuccessNotification(ResManager.loadKDString("公示成功。", "PublicityBillEdit_7", "tdc-cadm-formplugin"));
        view.invokeOperation("refresh");
        view.sendFormAction(view);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        IDataModel model = this.getModel();
        // Only the two date fields are checked, and only once both have a value. For example,
        // start 10th and end 5th shows the tip, but the entered value is kept.
        if (HRStringUtils.equals("pubstartdate", name) || HRStringUtils.equals("pubenddate", name)) {
            Date startDate = (Date) model.getValue("pubstartdate");
            Date endDate = (Date) model.getValue("pubenddate");
            //判断公示开始日期是否晚于公示结束日期
            if (startDate != null && endDate != null && HRDateTimeUtils.dayAfter(startDate, endDate)) {
                this.getView().showTipNotification(ResManager.loadKDString("“公示开始日期”应早于或等于“公示结束日期”。", "PublicityBillEdit_2", "tdc-cadm-formplugin"));
            }
        }
    }

    /**
     * 操作前事件
     *
     * @param args 事件参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AppointPublicityWithdrawFormService appointPublicityWithdrawFormService = new AppointPublicityWithdrawFormService();
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        //撤回前校验
        if ("withdraw".equals(operateKey)) {
            // Before a "withdraw" runs, the event and this plugin are handed to the withdraw form
            // service for its single-bill checks.
            appointPublicityWithdrawFormService.beforeWithdrawOperationWithSingle(args, this);
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        CadmFormService cadmFormService = new CadmFormService();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();

        String operateKey = args.getOperateKey();
        // These three operations share the same after-success handling. A null result is treated
        // as failure through Optional.
        if ("consent".equals(operateKey) || "withdraw".equals(operateKey) || HAS_PUB_PERM.equals(operateKey)) {

            OperationResult operationResult = args.getOperationResult();

            boolean isSuccess = Optional.ofNullable(operationResult).map(OperationResult::isSuccess).orElse(false);

            if (isSuccess) {
                cadmFormService.showBillHead(this.getView(), "headbillinfo");
                // After a withdraw, the buttons are set directly instead of through btnShow, and
                // the form returns to edit mode so the bill can be changed and published again.
                if ("withdraw".equals(operateKey)) {
                    this.getView().setVisible(Boolean.TRUE, SAVE, PUBLICITY, "bar_close");
                    this.getView().setVisible(Boolean.FALSE, UN_PUBLICITY);

                    //撤回成功后切换为编辑状态
                    this.getView().setStatus(OperationStatus.EDIT);
                } else {
                    this.btnShow();
                }
                // Consent reloads the bill so the form shows the status the operation saved.
                if ("consent".equals(operateKey)) {
                    this.getView().invokeOperation("refresh");
                }
            }
        }

        /*公示操作成功后，按公示日期处理*/
        if ("donothing_publicity".equals(operateKey) && args.getOperationResult().isSuccess()) {
            // Routes a successful publicity operation by date, compared by day. For example, with
            // today the 10th: start 12th saves BE_EFFECTIVE; start 8th and end 15th asks
            // "inPublicity"; start 1st and end 5th asks "completed".
            Date startDate = dataEntity.getDate("pubstartdate");
            Date endDate = dataEntity.getDate("pubenddate");
            // Today's time part is removed so comparisons are by calendar day.
            Date today = HRDateTimeUtils.truncateDate(new Date());

            // Repeats the date-order check from propertyChanged as an error and stops before any
            // status is saved.
            if (HRDateTimeUtils.dayBefore(endDate, startDate)) {
                view.showErrorNotification(ResManager.loadKDString("“公示开始日期”应早于或等于“公示结束日期”。", "PublicityBillEdit_2", "tdc-cadm-formplugin"));
                return;
            }
            //说明“当前日期”早于“公示开始日期”，公示服务更新公示单据为“待生效”并终止当前操作
            if (HRDateTimeUtils.dayBefore(today, startDate)) {
                // The start is still in the future, so the bill waits as BE_EFFECTIVE and is
                // locked, with no confirmation.
                buildAndSavePublicityInfo(dataEntity, PublicityStatusEnum.BE_EFFECTIVE.getPubStatus());
                this.getView().setStatus(OperationStatus.VIEW);
                return;
            }

            //“当前日期”未晚于“公示结束日期”时确认发起公示，否则确认直接完成
            if (!HRDateTimeUtils.dayAfter(today, endDate)) {
                // From here the start is today or earlier. The answer arrives in confirmCallBack
                // under "inPublicity".
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("inPublicity");
                view.showConfirm(ResManager.loadKDString("“公示开始日期”早于或等于当前日期，请谨慎选择。", "PublicityBillEdit_5", "tdc-cadm-formplugin"),
                        MessageBoxOptions.OKCancel, confirmCallBackListener);
            } else {
                // The end date has already passed, so confirming moves the bill straight to
                // BE_SUBMIT through the "completed" callback.
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("completed");
                view.showConfirm(ResManager.loadKDString("“公示结束日期”早于当前日期，将不会触发公示，确认继续？", "PublicityBillEdit_6", "tdc-cadm-formplugin"),
                        MessageBoxOptions.OKCancel, confirmCallBackListener);
            }
        }

        //当操作为撤回时，且成功，进行刷新
        if ("withdraw".equals(operateKey) && args.getOperationResult().isSuccess()) {
            // Runs after the earlier withdraw block has reset the buttons and edit status, so the
            // reload happens last.
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 弹出界面的关闭事件
     *
     * @param closedCallBackEvent 关闭事件参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        AppointBatchWithdrawFormService withdrawService = new AppointBatchWithdrawFormService();
        // The returned data is cast to a string-keyed map. An empty map skips the batch withdraw
        // handling.
        Map<String, Object> returnMap = CastUtils.castMap(closedCallBackEvent.getReturnData(), String.class);
        String actionId = closedCallBackEvent.getActionId();
        String withdrawAll = "withdraw_all";
        //任命信息批量撤回-任命确认关闭回调处理
        if (withdrawAll.equals(actionId) && !CollectionUtils.isEmpty(returnMap)) {
            // Only the "withdraw_all" child form's close is handled here. The batch withdraw
            // service then works with the returned map and this plugin.
            withdrawService.withdrawAllCloseCallBack(returnMap, this);
        }

    }

    /**
     * 前端打开表单之前事件
     *
     * @param eve 事件参数
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs eve) {
        super.preOpenForm(eve);
        PublicityBillApplicationService publicityBillApplicationService = new PublicityBillApplicationService();
        BillShowParameter billShowParameter = (BillShowParameter) eve.getSource();
        // A "formPkId" custom parameter overrides the bill key, so a link can open a specific
        // bill.
        String pkId = (String) billShowParameter.getCustomParam("formPkId");
        if (HRStringUtils.isNotEmpty(pkId)) {
            billShowParameter.setPkId(Long.valueOf(pkId));
        }
        // The query includes the handler field, so one row can come back per workflow handler. The
        // first row supplies the status and employee name.
        DynamicObject[] pubBills = publicityBillApplicationService.queryOriginalById("pubstatus,activityins.handlers.fbasedataid_id,employee.name", billShowParameter.getPkId());
        DynamicObject pubBill = HRArrayUtils.isEmpty(pubBills) ? null : pubBills[0];
        String pubStatus = pubBill == null ? null : pubBill.getString("pubstatus");
        //公示是“待触发”时，访问链接已失效，取消打开表单
        if (pubBill == null || PublicityStatusEnum.NOT_TRIGGER.getPubStatus().equals(pubStatus)) {
            // A deleted or NOT_TRIGGER bill cancels the open with a message saying the link has expired.
            eve.setCancelMessage(ResManager.loadKDString("当前单据状态已发生变更，您的访问链接已失效。", "PublicityBillEdit_0", "tdc-cadm-formplugin"));
            eve.setCancel(true);
            return;
        }
        //获取所有处理人ID
        List<Long> userIds = Arrays.stream(pubBills).map(p -> p.getLong("activityins.handlers.fbasedataid_id")).collect(Collectors.toList());

        // The current user must appear among the handler ids of all returned rows; otherwise the
        // form does not open.
        if (!userIds.contains(RequestContext.get().getCurrUserId())) {
            eve.setCancelMessage(ResManager.loadKDString("你没有当前单据的处理权限，请联系管理员。", "PublicityBillEdit_9", "tdc-cadm-formplugin"));
            eve.setCancel(true);
            return;
        }

        //终态，单据只读
        if (PublicityStatusEnum.isViewStatus(pubStatus)) {
            // Final statuses open the bill in view mode before it is shown, which matches the
            // later locking in afterBindData.
            billShowParameter.setStatus(OperationStatus.VIEW);
        }

        String personName = pubBill.getString("employee.name");
        // The caption fills the "{0}" placeholder with the employee's name.
        String caption = ResManager.loadKDString("公示-{0}", "PublicityBillEdit_10", "tdc-cadm-formplugin", personName);
        billShowParameter.setCaption(caption);
    }
}
