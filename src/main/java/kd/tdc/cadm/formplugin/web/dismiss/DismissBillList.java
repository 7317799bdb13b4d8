/*
 * Shows appointment bills limited to dismissal applications: setFilter adds an applykind filter on
 * every refresh, and filterContainerInit presets filter defaults from custom params when the list
 * is opened from department messages. beforeDoOperation marks a quick dismiss in the page cache
 * and hands terminate, unsubmit and listdelete to batch form services for validation. Those
 * services get control back through confirmCallBack, closedCallBack and afterDoOperation. A
 * successful quickdismiss or newdismiss invokes "new", and beforeShowBill then passes the cached
 * applytype flag to the opened bill and removes it, so the flag is always set before it is read.
 */
package kd.tdc.cadm.formplugin.web.dismiss;

import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.tdc.cadm.common.enums.nominate.ApplyKindEnum;
import kd.tdc.cadm.common.enums.nominate.AppointStatusEnum;
import kd.tdc.cadm.formplugin.web.formservice.AppointBatchDeleteFormService;
import kd.tdc.cadm.formplugin.web.formservice.AppointBatchTerminateFormService;
import kd.tdc.cadm.formplugin.web.formservice.AppointBatchUnSubmitFormService;
import kd.tdc.cadm.formplugin.web.formservice.NominateCommonFormService;
import kd.tdc.tdcs.bussiness.application.formservice.FormCommonService;

public final class DismissBillList extends HRCoreBaseList {

    private static final String EXPORT_APPOINT = "exportappoint";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        // 设置默认过滤条件
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // dataSource selects which defaults apply; when it is absent or any other value, no branch
        // matches and the filter panel keeps its configured defaults.
        Object dataSource = customParams.get("dataSource");
        List<FilterColumn> fastFilterColumns = args.getFastFilterColumns();
        // Both message sources prefill the employee number and name fast filters; a missing empNum
        // or empName leaves that column's default as configured.
        if ("departMsg".equals(dataSource) || "withdrawDepartMsg".equals(dataSource)) {
            Object personNumber = customParams.get("empNum");
            Object personName = customParams.get("empName");
            fastFilterColumns.forEach(item -> {
                String fieldName = item.getFieldName();
                if ("employee.empnumber".equals(fieldName) && personNumber != null) {
                    item.setDefaultValue(String.valueOf(personNumber));
                }
                if ("employee.name".equals(fieldName) && personName != null) {
                    item.setDefaultValue(String.valueOf(personName));
                }
            });
        }

        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        // For departMsg the status filter defaults to the in-appointment value and the
        // organization name default is cleared, so no organization is preset.
        if ("departMsg".equals(dataSource)) {
            commonFilterColumns.forEach(item -> {
                String fieldName = item.getFieldName();
                if ("appointstatus".equals(fieldName)) {
                    item.setDefaultValue(AppointStatusEnum.ING_APPOINT.getVal());
                }
                if ("org.name".equals(fieldName)) {
                    item.setDefaultValue(null);
                }
            });
        }

        // For withdrawDepartMsg both status and organization defaults are cleared, so only the
        // employee fast filters set above remain preset.
        if ("withdrawDepartMsg".equals(dataSource)) {
            commonFilterColumns.forEach(item -> {
                String fieldName = item.getFieldName();
                if ("appointstatus".equals(fieldName)) {
                    item.setDefaultValue(null);
                }
                if ("org.name".equals(fieldName)) {
                    item.setDefaultValue(null);
                }
            });
        }


    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // Limits the appointment type lookup to types in one fixed group; filterColumnSetFilter
        // applies the same group id, so the lookup and the applied column filter offer the same
        // types.
        if ("appointtype.id".equals(args.getFieldName())) {
            QFilter qFilter = new QFilter("group.id", "=", 1472620455524432896L);
            args.addCustomQFilter(qFilter);
        }
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args){
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        if (fieldName.equals("appointtype.name")){
            QFilter qFilter = new QFilter("group.id", "=",
                    1472620455524432896L);
            args.addCustomQFilter(qFilter);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Added on every filter build, so the list shows only dismissal applications whatever the
        // user selects in the filter panel.
        QFilter dismissFilter = new QFilter("applykind", "=", ApplyKindEnum.DISMISS.getNumber());
        e.addCustomQFilter(dismissFilter);
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // 快速免职通过参数来标识是快速免职
        String isQuickDismiss = getPageCache().get("applytype");
        // Removing the flag after passing it on keeps a later ordinary "new" from inheriting the
        // quick dismiss marking.
        if (!HRStringUtils.isEmpty(isQuickDismiss)) {
            e.getParameter().setCustomParam("applytype", isQuickDismiss);
            // 去除缓存标识
            getPageCache().remove("applytype");
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        FormCommonService formCommonService = new FormCommonService();
        // Column setup is delegated entirely to the common service, keyed by "mergelistcolumnap".
        formCommonService.beforeCreateListColumns(args, "mergelistcolumnap");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AppointBatchUnSubmitFormService unSubmitFormService = new AppointBatchUnSubmitFormService();
        AppointBatchTerminateFormService terminateFormService = new AppointBatchTerminateFormService();
        AppointBatchDeleteFormService deleteFormService = new AppointBatchDeleteFormService();
        // The operation source is cast to FormOperate to read its operate key.
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // 更多 快速免职
        if (operateKey.equals("quickdismiss")) {
            // 设置快速免职标记
            getPageCache().put("applytype", "1");
        }

        // All three validators run on every operation in the order terminate, unsubmit, delete,
        // each told the operation key it handles.
        terminateFormService.callValidatorBeforeDoOperation(args, "terminate", this );
        unSubmitFormService.callValidatorBeforeDoOperation(args, "unsubmit", this);
        deleteFormService.callValidatorBeforeDoOperation(args, "listdelete", this);
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        AppointBatchTerminateFormService terminateFormService = new AppointBatchTerminateFormService();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();

        // The new bill opens only on a successful result; a null result or a failure skips it.
        if ((operateKey.equals("quickdismiss") || operateKey.equals("newdismiss")) &&
                (operationResult != null) && (operationResult.isSuccess())) {
            getView().invokeOperation("new");
        } else if (operateKey.equals("quickdismiss")) {
            // 去除缓存标识
            getPageCache().remove("applytype");
        }

        // Both terminate and unsubmit use the terminate service's refresh.
        if (operateKey.equals("terminate") || operateKey.equals("unsubmit")) {
            terminateFormService.refreshAfterDoOperation(afterDoOperationEventArgs,this);
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {

        super.confirmCallBack(messageBoxClosedEvent);

        AppointBatchUnSubmitFormService unSubmitFormService = new AppointBatchUnSubmitFormService();
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only a Yes answer on the "unsubmit" confirmation continues the unsubmit; any other
        // answer or callback id does nothing here beyond super.
        if (callBackId.equals("unsubmit") &&
                MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {

            unSubmitFormService.doOperationConfirmCallBack(this);
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        AppointBatchUnSubmitFormService unSubmitFormService = new AppointBatchUnSubmitFormService();
        AppointBatchTerminateFormService terminateFormService = new AppointBatchTerminateFormService();
        AppointBatchDeleteFormService deleteFormService = new AppointBatchDeleteFormService();
        Object returnData = closedCallBackEvent.getReturnData();
        // A child form closed without return data ends here; otherwise the action id picks the
        // service that handles the returned data.
        if (returnData == null) {
            return;
        }
        String actionId = closedCallBackEvent.getActionId();
        // Two termination paths exist: "cadm_termination" goes to the terminate-all handler,
        // "terminate" to the terminate-part handler.
        if (actionId.equals("cadm_termination")) {

            terminateFormService.doTerminateAllCloseCallBack(returnData, this);
        }



        if (actionId.equals("terminate")) {

            terminateFormService.doTerminatePartCloseCallBack(returnData, this);
        }

        if (actionId.equals("unsubmit")) {

            unSubmitFormService.doOperationClosedCallBack(returnData, "unsubmit", this);
        }


        if (actionId.equals("listdelete")) {

            deleteFormService.doOperationClosedCallBack(returnData, "listdelete", this);
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        NominateCommonFormService nominateCommonFormService = new NominateCommonFormService();
        // The data provider setup receives this view's page cache along with the args.
        nominateCommonFormService.setNominateAndDismissList(args, this.getView().getPageCache());
    }
}
