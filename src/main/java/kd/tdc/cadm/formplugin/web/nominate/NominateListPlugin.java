/*
 * List plugin for appointment reports. It limits rows to the APPOINT apply kind and sorts them.
 * Filter defaults are filled from custom parameters when the list is opened from a department
 * message. The toolbar "new" keys are stored in the page cache so beforeShowBill can pass them to
 * the new bill. Terminate, unsubmit and list delete pass through form services in three stages:
 * validators in beforeDoOperation, the Yes/No answer in confirmCallBack, and popup results in
 * closedCallBack. Each handler creates its own new service instances.
 */
package kd.tdc.cadm.formplugin.web.nominate;

import java.util.List;
import java.util.Map;

import kd.bos.filter.FilterColumn;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.tdc.cadm.bussiness.application.service.NominateApplicationService;
import kd.tdc.cadm.common.enums.nominate.ApplyKindEnum;
import kd.tdc.cadm.common.enums.nominate.AppointStatusEnum;
import kd.tdc.cadm.formplugin.web.formservice.AppointBatchDeleteFormService;
import kd.tdc.cadm.formplugin.web.formservice.AppointBatchTerminateFormService;
import kd.tdc.cadm.formplugin.web.formservice.AppointBatchUnSubmitFormService;
import kd.tdc.cadm.formplugin.web.formservice.NominateCommonFormService;
import kd.tdc.tdcs.bussiness.application.formservice.FormCommonService;

/**
 * 任免呈报
 *
 */
public final class NominateListPlugin extends HRCoreBaseBillList {
    private static final String EXPORT_APPOINT = "exportappoint";
    private static final String ADD_BILL = "addBill";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object dataSource = customParams.get("dataSource");
        // 快捷过滤条件设置默认值
        List<FilterColumn> fastFilterColumns = args.getFastFilterColumns();
        // Both message sources prefill employee number and name in the fast filter. A null
        // parameter leaves that column's default unchanged. For example, an empNum of 1001 becomes
        // the string "1001".
        if ("departMsg".equals(dataSource) || "withdrawDepartMsg".equals(dataSource) ){
            Object personNumber = customParams.get("empNum");
            Object personName = customParams.get("empName");
            fastFilterColumns.forEach(item -> {
                String fieldName = item.getFieldName();
                if ("employee.empnumber".equals(fieldName)&& personNumber!=null){
                    item.setDefaultValue(String.valueOf(personNumber));
                }
                if ("employee.name".equals(fieldName)&&personName!=null){
                    item.setDefaultValue(String.valueOf(personName));
                }
            });
        }
        //高级过滤条件设置默认值
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();

        // For a department message, the status default is set to in-appointment. The organisation
        // default is cleared so rows from every organisation can match.
        if ("departMsg".equals(dataSource)){
            commonFilterColumns.forEach(item -> {
                String fieldName = item.getFieldName();
                if ("appointstatus".equals(fieldName)){
                    item.setDefaultValue(AppointStatusEnum.ING_APPOINT.getVal());
                }
                if ("org.name".equals(fieldName)){
                    item.setDefaultValue(null);
                }
            });
        }
        //异动撤回
        if ("withdrawDepartMsg".equals(dataSource)){
            // For a withdraw message, both the status and organisation defaults are cleared, so
            // rows of any status can appear.
            commonFilterColumns.forEach(item -> {
                String fieldName = item.getFieldName();
                if ("appointstatus".equals(fieldName)){
                    item.setDefaultValue(null);
                }
                if ("org.name".equals(fieldName)){
                    item.setDefaultValue(null);
                }
            });
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The apply-kind filter is added to the filters already built by the base class. Rows are
        // sorted by status ascending, then newest first within each status.
        super.setFilter(e);
        QFilter applyKindFilter = new QFilter("applykind", "=", ApplyKindEnum.APPOINT.getNumber());
        e.getQFilters().add(applyKindFilter);
        e.setOrderBy("appointstatus asc,createtime desc");
    }

    /**
     * 创建列表列前事件
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        final FormCommonService formCommonService=new FormCommonService();
        // Column creation is handed to the shared service together with the merged list column
        // container key "mergelistcolumnap".
        formCommonService.beforeCreateListColumns(args,"mergelistcolumnap");
    }

    /** 手动新增时，赋默认值 */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // Reads whichever of tblnew or tblquicknew last ran on this page. The value is null if
        // neither has run.
        IPageCache pageCache=this.getView().getService(IPageCache.class);
        e.getParameter().setCustomParam("applytype",pageCache.get(ADD_BILL));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final NominateApplicationService nominateApplicationService=new NominateApplicationService();
        final AppointBatchUnSubmitFormService unSubmitFormService =new AppointBatchUnSubmitFormService();
        final AppointBatchTerminateFormService terminateFormService=new AppointBatchTerminateFormService();
        final AppointBatchDeleteFormService deleteFormService=new AppointBatchDeleteFormService();

        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        final IPageCache pageCache=this.getView().getService(IPageCache.class);
        // The key is cached here, before the operation runs. afterDoOperation later invokes "new",
        // and by then the key must already be available for beforeShowBill to read.
        if(HRStringUtils.equals(operateKey, "tblnew")||HRStringUtils.equals(operateKey, "tblquicknew")){
            pageCache.put(ADD_BILL,operateKey);
        }
        if("terminate".equals(operateKey)){
            // Only for terminate, a default reason is prepared before the validators run.
            nominateApplicationService.setDefaultReasonByDepart(this);
        }
        // All three validators are called for every operation. Each is given the key it handles,
        // and the args supply the key actually being run.
        terminateFormService.callValidatorBeforeDoOperation(args,"terminate",this);
        unSubmitFormService.callValidatorBeforeDoOperation(args,"unsubmit",this);
        deleteFormService.callValidatorBeforeDoOperation(args,"listdelete",this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args)
    {
        super.afterDoOperation(args);
        final AppointBatchTerminateFormService terminateFormService=new AppointBatchTerminateFormService();
        String operateKey = args.getOperateKey();
        boolean newTbl = HRStringUtils.equals(operateKey, "tblnew")||HRStringUtils.equals(operateKey, "tblquicknew");
        //新增操作结束触发新增单据操作
        if((newTbl)&&args.getOperationResult().isSuccess()){
            this.getView().invokeOperation("new");
        }
        //刷新
        if(operateKey.equals("terminate")|| operateKey.equals("unsubmit")){
            terminateFormService.refreshAfterDoOperation(args,this);
        }
    }

    /**
     * 确认窗体回调
     * */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        final AppointBatchUnSubmitFormService unSubmitFormService=new AppointBatchUnSubmitFormService();
        String callBackId = messageBoxClosedEvent.getCallBackId();
        //确认回调--撤销操作
        if(callBackId.equals("unsubmit")&& MessageBoxResult.Yes == messageBoxClosedEvent.getResult()){
            unSubmitFormService.doOperationConfirmCallBack(this);
        }
    }

    /**
     * 弹窗返回值调用
     * */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        final AppointBatchUnSubmitFormService unSubmitFormService=new AppointBatchUnSubmitFormService();
        final AppointBatchTerminateFormService terminateFormService=new AppointBatchTerminateFormService();
        final AppointBatchDeleteFormService deleteFormService=new AppointBatchDeleteFormService();
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        //弹窗未返回数据时放弃操作
        if(returnData==null){
            return;
        }
        // "cadm_termination" and "terminate" come from different popups. The first goes to the
        // terminate-all handler and the second to the terminate-part handler.
        if(actionId.equals("cadm_termination")){
            terminateFormService.doTerminateAllCloseCallBack(returnData,this);
        }
        if(actionId.equals("terminate")){
            terminateFormService.doTerminatePartCloseCallBack(returnData,this);
        }
        if(actionId.equals("unsubmit")){
            unSubmitFormService.doOperationClosedCallBack(returnData,"unsubmit",this);
        }
        if(actionId.equals("listdelete")){
            deleteFormService.doOperationClosedCallBack(returnData,"listdelete",this);
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        final NominateCommonFormService nominateCommonFormService=new NominateCommonFormService();
        // This view's page cache is passed to the shared nominate service along with the args.
        nominateCommonFormService.setNominateAndDismissList(args,this.getView().getPageCache());
    }

}
