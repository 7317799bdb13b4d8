/*
 * Drives the edit form of a dismissal application bill through the platform's form lifecycle
 * events. Before opening, it picks the caption, and a formPkId custom parameter switches the form
 * to viewing that bill. Before binding, it stamps new bills with the quick-dismiss flag and
 * starting statuses. After binding, it shows either the editable layout or the read-only header
 * layout, plus the toolbar buttons the bill's appoint and nominate statuses allow. Field changes
 * refill the employee's primary-assignment fields and keep the end date from falling before the
 * start date. Operations are checked before they run and refreshed after they succeed, and dialog
 * results go to shared form services by callback or action id.
 */
package kd.tdc.cadm.formplugin.web.dismiss;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.tdc.cadm.bussiness.application.service.CadmFormService;
import kd.tdc.cadm.bussiness.application.service.DismissBillApplicationService;
import kd.tdc.cadm.common.enums.StatusTypeEnum;
import kd.tdc.cadm.common.enums.nominate.ApplyKindEnum;
import kd.tdc.cadm.common.enums.nominate.AppointStatusEnum;
import kd.tdc.cadm.common.enums.nominate.NominateStatusEnum;
import kd.tdc.cadm.formplugin.web.formservice.AppointBatchTerminateFormService;
import kd.tdc.cadm.formplugin.web.formservice.AppointBatchUnSubmitFormService;
import kd.tdc.cadm.formplugin.web.formservice.NominateCommonFormService;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.service.IEmpPosOrgRelService;

/**
 * 免职申请单编辑
 */
public final class DismissBillEdit extends HRCoreBaseBillEdit implements BeforeF7SelectListener {


    /**
     * flex控件
     */
    private static final String FLEX_HEADFLEXVIEW = "headflexview";
    private static final String FLEX_DISMISSINFO = "flexdismissinfo";
    private static final String FLEX_BILLBLANK = "flexbillblank";
    private static final String FLEX_EDITINFO = "flexeditinfo";
    private static final String FLEX_PERSONINFOCARDVIEW = "personinfocardview";
    private static final String FLEX_PERSONINFOCARDEDIT = "personinfocardedit";
    /**
     * 标签
     */
    private static final String LBL_QUICKDISMISS = "lblquickdismiss";
    private static final String LBL_APPOINTTYPENAME = "appointtypename";
    /**
     * 按钮
     */
    private static final String BTN_SAVE = "bar_save";
    private static final String BTN_SUBMIT = "bar_submit";
    private static final String BTN_UNSUBMIT = "bar_unsubmit";
    private static final String BTN_TERMINATE = "bar_terminate";
    private static final String BTN_DEL = "bar_del";
    private static final String BTN_VIEWFLOWCHART = "bar_viewflowchart";
    private static final String FLEX_TERMINATERDATEFLEX = "terminaterdateflex";
    private static final String FLEX_TERMINATIONIDEA = "terminationideaflex";
    /**
     * Page cache keys for the person info card. employeeFieldChange removes both whenever the
     * employee changes.
     */
    public static final String CACHE_PERSONINFOCARD = "personinfocardcache";
    public static final String CACHE_PERSONINFORECORD = "personinforecordcache";

    /**
     * Every toolbar button that showBtn manages. A button not listed here is never hidden by
     * showBtn, so a new toolbar button must be added here to be controlled.
     */
    private static final String[] ALL_BTN_STR_ARR = new String[]{ BTN_SAVE, BTN_SUBMIT, BTN_UNSUBMIT, BTN_TERMINATE, BTN_DEL,BTN_VIEWFLOWCHART};


    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        DismissBillApplicationService dismissBillApplicationService = new DismissBillApplicationService();

        BillShowParameter billShowParameter = (BillShowParameter) e.getFormShowParameter();
        // When the caller passes formPkId, that bill opens in VIEW status whatever status the
        // caller asked for.
        String formPkId = (String) billShowParameter.getCustomParam("formPkId");
        if (HRStringUtils.isNotEmpty(formPkId)){
            billShowParameter.setPkId(formPkId);
            billShowParameter.setStatus(OperationStatus.VIEW);
        }


        /**
         * 设置标题
         */
        String isQuickDismiss = (String) billShowParameter.getCustomParam("applytype");
        // The status is read after the possible formPkId override, so a bill opened by formPkId
        // always takes the non-new caption branch.
        OperationStatus status = billShowParameter.getStatus();
        String caption = ResManager.loadKDString("新增免职申请","DismissBillEdit_0","tdc-cadm-formplugin");
        // For a new bill only applytype "1" changes the caption, to the quick-dismissal one; any
        // other value, or none, keeps the default new-application caption.
        if (status.equals(OperationStatus.ADDNEW)){
            if (HRStringUtils.equals(isQuickDismiss,"1")){
                caption = ResManager.loadKDString("新增快速免职","DismissBillEdit_3","tdc-cadm-formplugin");
            }
        }else {
            Object pkIdObj = billShowParameter.getPkId();
            // An existing bill opened without a primary key returns before setCaption, so this
            // method leaves the caption as the caller set it.
            if (pkIdObj == null) {
                return;
            }
            // The key can arrive as a String, for example from formPkId, or as a Long. The String
            // "123" is parsed to 123L; a Long is used as is.
            Long pkId = 0L;
            if (pkIdObj instanceof String) {
                pkId = Long.parseLong(pkIdObj.toString());
            } else if (pkIdObj instanceof Long) {
                pkId = (Long) billShowParameter.getPkId();
            }
            // The bill is loaded only to read its employee's name for the caption.
            DynamicObject dismissBill = dismissBillApplicationService.getDismissBillById("employee", pkId);
            DynamicObject empDy = dismissBill.getDynamicObject("employee");
            // Without an employee the default caption is kept, even for an existing bill.
            if (empDy!=null){
                String personName = empDy.getString("name");
                if (HRStringUtils.equals(isQuickDismiss,"1")){
                    caption = ResManager.loadKDString("快速免职-{0}","DismissBillEdit_4","tdc-cadm-formplugin", personName);
                }else{
                    caption = ResManager.loadKDString("免职申请-{0}","DismissBillEdit_1","tdc-cadm-formplugin", personName);
                }
            }
        }
        billShowParameter.setCaption(caption);
    }


    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // This plugin is registered as the F7 listener on appoint type, dismissed position and
        // dismissed job, so beforeF7Select can filter or replace their pickers.
        BasedataEdit appointType = this.getControl("appointtype");
        appointType.addBeforeF7SelectListener(this);
        BasedataEdit disPosition = this.getControl("dposition");
        disPosition.addBeforeF7SelectListener(this);
        BasedataEdit disJob = this.getControl("djob");
        disJob.addBeforeF7SelectListener(this);
    }


    /**
     * 委任类型只显示免职类型分组
     *
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propertyName = beforeF7SelectEvent.getProperty().getName();
        if (propertyName.equals("appointtype")) {
            // Limits appoint type choices to base data whose group has this fixed id.
            beforeF7SelectEvent.addCustomQFilter(new QFilter("group.id", "=", 1472620455524432896L));
        }
        // 点击目标岗位时打开有效任期的弹出窗口
        if("dposition".equals(propertyName) || "djob".equals(propertyName)){
            // The standard picker for position and job is always cancelled. Only a click opens the
            // effective-tenure window in its place; any other source method opens nothing.
            // closedCallBack handles the results under action ids dposition and djob.
            beforeF7SelectEvent.setCancel(true);
            String sourceMethod = beforeF7SelectEvent.getSourceMethod();
            if("click".equals(sourceMethod)){
                NominateCommonFormService nominateCommonFormService = new NominateCommonFormService();
                nominateCommonFormService.openEffectTenureWindowAfterClick(this.getView(), propertyName, this);
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Runs before data binding so that applytype and the statuses already hold their new-bill
        // values when afterBindData lays out the page and buttons.
        this.setIsQuickDismissBill();
        this.setAddNewBillStatus();
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.setViewVisible();
        this.setBtnVisible();
        // Clears the changed flag after layout, because setViewVisible writes display fields such
        // as billnocopy and creatorcopy, and those writes are not user edits.
        this.getModel().setDataChanged(false);

    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // The checks are independent, and each reacts to exactly one property name.
        if (propertyName.equals("employee")) {
            this.employeeFieldChange(dataEntity);
        }
        if (propertyName.equals("appointstartdate")){
            this.appointStartDateChange();
        }
        if (propertyName.equals("appointtype")){
            this.setAppointTypeVisible();
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);


        AppointBatchUnSubmitFormService unSubmitFormService = new AppointBatchUnSubmitFormService();
        AppointBatchTerminateFormService terminateFormService = new AppointBatchTerminateFormService();

        Object source = args.getSource();
        if (source instanceof FormOperate) {
            FormOperate operate = (FormOperate) source;
            String operateKey = operate.getOperateKey();
            if (operateKey.equals("save")) {
                OperationStatus status = this.getView().getFormShowParameter().getStatus();
                // The save permission is checked only for new bills; saving an existing bill skips
                // it. If the check fails, an error is shown and the save is cancelled.
                if (status.equals(OperationStatus.ADDNEW) && !this.checkSavePermission()) {
                    String formId = this.getView().getFormShowParameter().getFormId();
                    LocaleString formName = FormMetadataCache.getFormConfig(formId).getCaption();
                    String errorMsg = ResManager.loadKDString("你没有新增权限，请联系管理员。","DismissBillEdit_2","tdc-cadm-formplugin",formName);
                    this.getView().showErrorNotification(errorMsg);
                    args.setCancel(true);
                }
            }
            if (operateKey.equals("unsubmit")){
                // Unsubmit and terminate hand the event and this form to their services'
                // single-bill validators before the operation runs.
                unSubmitFormService.callSingleBillValidatorBeforeDoOp(args,this);
            }
            if (operateKey.equals("terminate")){
                terminateFormService.callSingleBillTerminateValidatorBeforeDoOp(args,this);
            }
        }
    }



    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Refreshing is delegated so that only a chosen set of successful operations reloads the
        // page.
        this.refreshAfterOp(afterDoOperationEventArgs);
    }



    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        AppointBatchUnSubmitFormService unSubmitFormService = new AppointBatchUnSubmitFormService();
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only the "unsubmit" confirmation with a Yes answer continues the unsubmit through the
        // service; any other answer does nothing.
        if (callBackId.equals("unsubmit")) {
            if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()){
                unSubmitFormService.doOperationConfirmCallBack(this);
            }
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        NominateCommonFormService nominateCommonFormService = new NominateCommonFormService();
        AppointBatchTerminateFormService terminateFormService = new AppointBatchTerminateFormService();
        Object returnData = closedCallBackEvent.getReturnData();
        // A closed window that returns no data is ignored for every action id.
        if (returnData == null){
            return;
        }
        String actionId = closedCallBackEvent.getActionId();
        // Termination results go to the terminate service. Position and job picker results go to
        // effectTenureAfterSelectClose, which receives the whole event.
        if (actionId.equals("cadm_termination")){
            terminateFormService.doTerminateAllCloseCallBack(returnData,this);
        }else if ("dposition".equals(actionId) || "djob".equals(actionId)){
            nominateCommonFormService.effectTenureAfterSelectClose(this.getView(),closedCallBackEvent,false);
        }
    }



    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Before the close check, the display and system-filled fields are passed to
        // setPropertyNotDataChanged so they are treated as unchanged.
        this.setPropertyNotShowChangeNotify();
    }



    /**
     * 选择人员变化
     *
     * @param dataEntity
     */
    private void employeeFieldChange(DynamicObject dataEntity) {
        // The dismissed position is cleared on every employee change, including when the employee
        // is cleared to null.
        this.getModel().setValue("dposition", null);
        DynamicObject employee = dataEntity.getDynamicObject("employee");
        if (employee != null) {
            long employeeId = HRDyObjectPropUtil.getId(employee);
            // Looks up the primary assignment for just this one employee id.
            Map<Long, DynamicObject> assignmentIsPrimary = IEmpPosOrgRelService.getInstance().getAssignmentIsPrimary(
                    null, Lists.newArrayList(employeeId));
            DynamicObject primaryAssignment = assignmentIsPrimary.get(employeeId);
            // A missing id becomes 0, and 0 is then written as null. For example, an absent
            // company_id gives 0L, so bcompanyhis is cleared instead of being set.
            long companyId = primaryAssignment.get("company_id") == null ? 0L : (long) primaryAssignment.get("company_id");
            long adminorgId = primaryAssignment.get("adminorg_id") == null ? 0L : (long) primaryAssignment.get("adminorg_id");
            long positionId = primaryAssignment.get("position_id") == null ? 0L : (long) primaryAssignment.get("position_id");
            long jobId = primaryAssignment.get("job_id") == null ? 0L : (long) primaryAssignment.get("job_id");
            this.getModel().setValue("employee", employeeId == 0L ? null : employeeId);
            this.getModel().setValue("bcompanyhis", companyId == 0L ? null : companyId);
            this.getModel().setValue("badminorghis", adminorgId == 0L ? null : adminorgId);
            this.getModel().setValue("bpositionhis", positionId == 0L ? null : positionId);
            this.getModel().setValue("bjobhis", jobId == 0L ? null : jobId);
            // Tenure and end date belong to the previous employee's position, so they are reset.
            this.getModel().setValue("dismisstenure", null);
            this.getModel().setValue("appointenddate",null);
        }
        // Drops the cached info card data so the card reloads for the new employee, then lays the
        // page out again, since layout depends on whether an employee is set.
        this.getPageCache().remove(CACHE_PERSONINFOCARD);
        this.getPageCache().remove(CACHE_PERSONINFORECORD);
        this.setViewVisible();
    }


    /**
     * 委任开始时间变化
     */
    private void appointStartDateChange(){
        Date startDate = (Date)this.getModel().getValue("appointstartdate");
        DateEdit endDateEdit = this.getControl("appointenddate");
        // The end date picker cannot go earlier than the start date; a null start date is passed
        // through to setMinDate as is.
        endDateEdit.setMinDate(startDate);

        Date endDate = (Date)this.getModel().getValue("appointenddate");
        // An end date already earlier than the start date is cleared. For example, a start on the
        // 1st and an end on the previous day clears the end date. Equal dates are kept because
        // before is strict.
        if (endDate!=null && startDate!=null && endDate.before(startDate)){
            this.getModel().setValue("appointenddate",null);
        }
    }


    /**
     * 【委任类型】设置隐藏域【委任类型名称】的是否可见
     */
    private void setAppointTypeVisible(){
        DynamicObject appointType = this.getModel().getDataEntity().getDynamicObject("appointtype");
        // The label is only ever hidden here, when the appoint type is empty; nothing in this
        // method shows it again.
        if (appointType==null){
            this.getView().setVisible(false,LBL_APPOINTTYPENAME);
        }
    }


    /**
     * 判断是否有新增权限
     */
    private boolean checkSavePermission(){
        String quickDismiss = this.getModel().getDataEntity().getString("applytype");
        String permItemId ;
        // Quick-dismissal bills and ordinary bills are checked against different permission items.
        if (HRStringUtils.equals(quickDismiss,"1")){
            permItemId = "2KZS2EJDYE9=";
        }else {
            permItemId = "2KZS13/GDPV4";
        }
        String formId = this.getView().getFormShowParameter().getFormId();
        String appId = this.getView().getFormShowParameter().getCheckRightAppId();
        // Checks the current user against the form and the app id it checks rights for.
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appId, formId, permItemId);
    }

    /**
     * 操作成功后刷新页面
     * @param eventArgs 操作事件参数
     */
    private void refreshAfterOp(AfterDoOperationEventArgs eventArgs) {
        String operateKey = eventArgs.getOperateKey();
        List<String> needRefreshOp = new ArrayList<>(10);
        needRefreshOp.add("save");
        needRefreshOp.add("submit");
        needRefreshOp.add("unsubmit");
        needRefreshOp.add("terminate");
        // Only save, submit, unsubmit and terminate trigger a reload, and only on success, so
        // status fields and buttons reflect the new state. Other operations, such as delete, are
        // not refreshed here.
        if (needRefreshOp.contains(operateKey) && eventArgs.getOperationResult().isSuccess()){
            this.getView().invokeOperation("refresh");
        }
    }


    private void setPropertyNotShowChangeNotify(){
        CadmFormService cadmFormService = new CadmFormService();

        // Header copies, history fields, statuses and status labels, all filled by code rather
        // than typed by the user.
        List<String> propertyNameList = new ArrayList<>(10);
        propertyNameList.add("applytype");
        propertyNameList.add("bcompanyhis");
        propertyNameList.add("badminorghis");
        propertyNameList.add("bpositionhis");
        propertyNameList.add("bjobhis");
        propertyNameList.add("dadminorg");
        propertyNameList.add("dcompany");
        propertyNameList.add("appointstartdate");
        propertyNameList.add("appointstatus");
        propertyNameList.add("applykind");
        propertyNameList.add("billno");
        propertyNameList.add("billnocopy");
        propertyNameList.add("orgcopy");
        propertyNameList.add("creatorcopy");
        propertyNameList.add("createtimecopy");
        propertyNameList.add("createtimecopy");
        propertyNameList.add("createtimecopy");
        propertyNameList.add("createtimecopy");
        propertyNameList.add("underway");
        propertyNameList.add("completed");
        propertyNameList.add("invalid");
        // Marks all listed properties in one call through CadmFormService.
        cadmFormService.setPropertyNotDataChanged(this.getModel(),propertyNameList.toArray(new String[0]));

    }


    /**
     * 展示是否是快速免职标签
     */
    private void setIsQuickDismissBill(){
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        String isQuickDismiss = (String) getView().getFormShowParameter().getCustomParam("applytype");
        // Only new bills take applytype from the custom parameter. Existing bills keep their
        // stored value, and their label is set in setViewVisible instead.
        if (status.equals(OperationStatus.ADDNEW)){
            if (HRStringUtils.equals(isQuickDismiss,"1")){
                this.getModel().setValue("applytype","1");
                getView().setVisible(true,LBL_QUICKDISMISS);
            }else {
                // Any value other than "1", including a missing parameter, is stored as "0".
                this.getModel().setValue("applytype","0");
                this.getView().setVisible(false,LBL_QUICKDISMISS);
            }
        }
    }


    private void setAddNewBillStatus(){
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (status.equals(OperationStatus.ADDNEW)){
            // New bills start waiting for nomination and appointment, with apply kind dismissal.
            // setBtnVisible and setViewVisible compare against these values.
            this.getModel().setValue("nominatestatus",NominateStatusEnum.WAIT_NOMINATE.getVal());
            this.getModel().setValue("appointstatus",AppointStatusEnum.WAIT_APPOINT.getVal());
            this.getModel().setValue("applykind",ApplyKindEnum.DISMISS.getNumber());
        }
    }


    /**
     * 设置页面按钮状态
     */
    private void setBtnVisible(){
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // New bills show only save and submit, whatever their statuses say.
        if (status.equals(OperationStatus.ADDNEW)){
            this.showBtn(BTN_SAVE,BTN_SUBMIT);
            return;
        }
        String appointStatus = this.getModel().getDataEntity().getString("appointstatus");
        String applyStatus = this.getModel().getDataEntity().getString("nominatestatus");

        // The checks are independent, and each showBtn call hides every other managed button. For
        // example, ING_APPOINT shows unsubmit, terminate and flowchart only. A status pair that
        // matches none leaves the buttons as they were.
        if (appointStatus.equals(AppointStatusEnum.WAIT_APPOINT.getVal()) && applyStatus.equals(NominateStatusEnum.WAIT_NOMINATE.getVal())){
            this.showBtn(BTN_SAVE,BTN_SUBMIT,BTN_DEL);
        }
        if (appointStatus.equals(AppointStatusEnum.WAIT_APPOINT.getVal()) && applyStatus.equals(NominateStatusEnum.RESUBMIT_NOMINATE.getVal())){
            this.showBtn(BTN_SAVE,BTN_SUBMIT,BTN_TERMINATE,BTN_VIEWFLOWCHART);
        }
        if (appointStatus.equals(AppointStatusEnum.ING_APPOINT.getVal())){
            this.showBtn(BTN_UNSUBMIT,BTN_TERMINATE,BTN_VIEWFLOWCHART);
        }
        if (appointStatus.equals(AppointStatusEnum.SUCCESS_APPOINT.getVal()) || appointStatus.equals(AppointStatusEnum.TERMINATE_APPOINT.getVal())){
            this.showBtn(BTN_VIEWFLOWCHART);
        }
        // This runs after the status rules, so a bill in VIEW status never shows save, even when
        // it is waiting.
        if (status.equals(OperationStatus.VIEW)){
            this.getView().setVisible(false,BTN_SAVE);
        }
    }


    private void showBtn(String... btnKey){
        // Copied into a mutable list so it can be subtracted from the full button list.
        List<String> showBtnList = new ArrayList<>(Arrays.asList(btnKey));
        this.getView().setVisible(true,btnKey);
        List<String> allBtn = new ArrayList<>(Arrays.asList(ALL_BTN_STR_ARR));
        // What remains in allBtn is every managed button not asked for, and all of those are
        // hidden.
        allBtn.removeAll(showBtnList);
        this.getView().setVisible(false,allBtn.toArray(new String[0]));
    }


    /**
     * 设置免职申请单可见
     */
    private void setViewVisible(){
        // The termination date and idea sections start hidden and are shown only later, for
        // terminated bills.
        this.getView().setVisible(false,FLEX_TERMINATERDATEFLEX,FLEX_TERMINATIONIDEA);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject employee = dataEntity.getDynamicObject("employee");
        // With no employee chosen, only the edit area and the blank placeholder show, and nothing
        // else is evaluated.
        if (employee == null){
            this.getView().setVisible(true,FLEX_EDITINFO,FLEX_BILLBLANK);
            this.getView().setVisible(false,FLEX_PERSONINFOCARDEDIT,FLEX_HEADFLEXVIEW,FLEX_DISMISSINFO);
            return;
        }
        String appointStatus = dataEntity.getString("appointstatus");
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // The editable layout applies in EDIT or ADDNEW status while the bill waits for
        // appointment. It mounts the info card in the edit container and reapplies the end date
        // minimum.
        if ( (status.equals(OperationStatus.EDIT) || status.equals(OperationStatus.ADDNEW)) && appointStatus.equals(AppointStatusEnum.WAIT_APPOINT.getVal()) ){
            this.getView().setVisible(true,FLEX_EDITINFO,FLEX_PERSONINFOCARDEDIT,FLEX_DISMISSINFO);
            this.getView().setVisible(false,FLEX_HEADFLEXVIEW,FLEX_BILLBLANK);
            this.showPerInfoCardFlex(dataEntity,FLEX_PERSONINFOCARDEDIT);
            this.appointStartDateChange();
        }
        // The read-only layout applies in VIEW status, or when the appointment is in progress,
        // succeeded or terminated. This condition excludes the editable one. An EDIT bill with any
        // other status matches neither, and both sets of sections keep their current visibility.
        Set<String> viewStatusValue = Sets.newHashSet(AppointStatusEnum.ING_APPOINT.getVal(),AppointStatusEnum.SUCCESS_APPOINT.getVal(),
                AppointStatusEnum.TERMINATE_APPOINT.getVal());
        if (status.equals(OperationStatus.VIEW) || viewStatusValue.contains(appointStatus)) {
            this.getView().setVisible(true, FLEX_HEADFLEXVIEW, FLEX_DISMISSINFO);
            this.getView().setVisible(false, FLEX_EDITINFO, FLEX_BILLBLANK);
            //设置表头展示值
            this.getModel().setValue("billnocopy",dataEntity.getString("billno"));
            this.getModel().setValue("orgcopy",HRDyObjectPropUtil.getName(dataEntity.getDynamicObject("org")));
            String creatorName = HRDyObjectPropUtil.getName(dataEntity.getDynamicObject("creator"));
            String creatorNumber = HRDyObjectPropUtil.getString(dataEntity.getDynamicObject("creator"),"number");
            // The creator is shown as name, a space, then number. For example, name "A" and number
            // "001" give "A 001".
            this.getModel().setValue("creatorcopy", creatorName + " " + creatorNumber);
            this.getModel().setValue("createtimecopy",dataEntity.getDate("createtime"));
            this.showPerInfoCardFlex(dataEntity,FLEX_PERSONINFOCARDVIEW);

            this.appointStatusBtnControl();

            String isQuickDismiss = dataEntity.getString("applytype");
            if (HRStringUtils.equals(isQuickDismiss,"1")){
                this.getView().setVisible(true,LBL_QUICKDISMISS);
            }else {
                this.getView().setVisible(false,LBL_QUICKDISMISS);
            }

            // Termination details are shown only for bills whose appointment was terminated.
            if (appointStatus.equals(AppointStatusEnum.TERMINATE_APPOINT.getVal())){
                this.getView().setVisible(true,FLEX_TERMINATERDATEFLEX,FLEX_TERMINATIONIDEA);
            }

            this.setAppointTypeVisible();
        }
    }


    /**
     * 进行中、已委任、委任终止委任状态直接控制状态字段标签
     */
    private void appointStatusBtnControl(){
        // All three status labels are hidden first. Then the one matching the status type of the
        // enum is shown, and all three receive the same status name, so whichever is visible reads
        // correctly.
        this.getView().setVisible(false,"underway","completed","invalid");
        String appointStatus = this.getModel().getDataEntity().getString("appointstatus");
        if (HRStringUtils.isNotEmpty(appointStatus)){
            AppointStatusEnum appointStatusEnum = AppointStatusEnum.getEnumByVal(appointStatus);
            String statusType = appointStatusEnum.getStatusType().name();
            String statusName = appointStatusEnum.getName();
            if (StatusTypeEnum.INVALID.name().equals(statusType)){
                this.getView().setVisible(true,"invalid");
            }
            if (StatusTypeEnum.UNDERWAY.name().equals(statusType)){
                this.getView().setVisible(true,"underway");
            }
            if (StatusTypeEnum.COMPLETED.name().equals(statusType)){
                this.getView().setVisible(true,"completed");
            }
            this.getModel().setValue("underway",statusName);
            this.getModel().setValue("completed",statusName);
            this.getModel().setValue("invalid",statusName);
        }
    }



    private void showPerInfoCardFlex(DynamicObject dataEntity, String targetKey){
        // Embeds the cadm_appointbaseinfo form read-only inside the given container, passing the
        // employee id as a string. It is called with either the edit or the view card container.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cadm_appointbaseinfo");
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.setCustomParam("employee",dataEntity.getString("employee.id"));
        showParameter.getOpenStyle().setTargetKey(targetKey);
        this.getView().showForm(showParameter);

    }

}
