/*
 * Backs the exped bill list. When opened from a departure message, it presets the quick filters
 * from custom parameters. After the toolbar operations in OPERATE_KEY_LIST succeed,
 * "donothing_exped" opens a launch window. Finish and stop first check that a single row is
 * selected and that its status is to-be-started or in-examine, then open a dialog whose
 * CloseCallBack carries the operate key. closedCallBack matches that key, reads the dialog's
 * "success" flag, marks the bill COMPLETE or TERMINATED for the current user, and refreshes the
 * list.
 */
package kd.tdc.cadm.formplugin.web.tenure.exped;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.cadm.bussiness.application.service.CadmFormService;
import kd.tdc.cadm.bussiness.application.service.ExpedBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.TenureApplicationService;
import kd.tdc.cadm.common.enums.tenure.ExpedStatusEnum;
import kd.tdc.cadm.formplugin.web.formservice.TenureFormService;
import kd.tdc.tdcs.bussiness.application.formservice.FormCommonService;

/**
 * @desc 既往考察单
 */
public final class ExpedBillList extends HRDataBaseList {
    /**
     * These keys gate afterDoOperation, and closedCallBack also uses them to filter action ids.
     */
    private static final List<String> OPERATE_KEY_LIST = Lists.newArrayList("donothing_exped",
            "donothing_stopexped", "donothing_finishexped", "donothing_apply");


    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        FormCommonService formCommonService = new FormCommonService();
        // Column creation is handed to FormCommonService with the "mergelistcolumnap" key. The
        // base class's method is not called here.
        formCommonService.beforeCreateListColumns(args, "mergelistcolumnap");
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object dataSource = customParams.get("dataSource");
        List<FilterColumn> fastFilterColumns = args.getFastFilterColumns();
        // Both message sources prefill the employee number and name filters. Each default is set
        // only when its parameter is non-null, and it is set as a string through String.valueOf.
        if ("departMsg".equals(dataSource) || "withdrawDepartMsg".equals(dataSource)) {
            // 单独设置快速过滤器默认值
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

        // Only "departMsg" also defaults the status filter to in-examine. "withdrawDepartMsg"
        // leaves the status unfiltered.
        if ("departMsg".equals(dataSource)) {
            // 考察状态：默认考察中
            List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
            commonFilterColumns.forEach(item -> {
                String fieldName = item.getFieldName();
                if ("expedstatus".equals(fieldName)) {
                    item.setDefaultValue(ExpedStatusEnum.IN_EXAMINE.getNumber());
                }
            });
        }

    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        // New service instances are created on every call. No state is kept between operations.
        TenureApplicationService tenureService = new TenureApplicationService();
        TenureFormService tenureFormService = new TenureFormService();
        ExpedBillApplicationService expedService = new ExpedBillApplicationService();

        String operateKey = args.getOperateKey();
        if (OPERATE_KEY_LIST.contains(operateKey) && args.getOperationResult().isSuccess()) {
            // 发起既往考察
            if ("donothing_exped".equals(operateKey)) {
                // 打开既往考察界面
                Map<String, Object> params = Maps.newHashMap();
                tenureFormService.showExploreWindow(this.getView(), params);
                return;
            }

            // 校验只能选择一条数据
            if (this.getSelectedRows().size() > 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("操作失败。一次只能操作一行数据。", "ExpedBillList_0", "tdc-cadm-formplugin", new Object[0]));
                return;
            }
            Object primaryKeyValue = this.getSelectedRows().get(0).getPrimaryKeyValue();
            // 获取考察信息
            DynamicObject expedBill = expedService.queryExpedOriOneById("tenure,expedstatus", primaryKeyValue);
            String expedStatus = expedBill.getString("expedstatus");
            // 获取任职信息
            DynamicObject tenureDy = tenureService.queryTenureOriginalOneById("employee,employee.name,prepositivedate,expedcoopratio,positivestatus,expedstatus,realstartdate,extenuredate", expedBill.getLong("tenure"));
            if ("donothing_finishexped".equals(operateKey)) {
                // 考察状态为【待启动、考察中】才能完成
                if (!ExpedStatusEnum.TO_BE_EXAMINE.getNumber().equals(expedStatus) &&
                        !ExpedStatusEnum.IN_EXAMINE.getNumber().equals(expedStatus)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("操作失败。仅可操作考察状态为“待启动/考察中”的数据。", "ExpedBillList_1", "tdc-cadm-formplugin", new Object[0]));
                    return;
                }
                // 完成既往考察
                tenureFormService.showFinishWindow(this.getView(), primaryKeyValue, new CloseCallBack(this, operateKey));
            } else if ("donothing_stopexped".equals(operateKey)) {
                // 考察状态为【待启动、考察中】才能终止
                if (!ExpedStatusEnum.TO_BE_EXAMINE.getNumber().equals(expedStatus) &&
                        !ExpedStatusEnum.IN_EXAMINE.getNumber().equals(expedStatus)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("操作失败。仅可终止考察状态为“待启动/考察中”的数据。", "ExpedBillList_2", "tdc-cadm-formplugin", new Object[0]));
                    return;
                }
                // 终止既往考察
                expedService.setDefaultReasonByDepart(this);
                // The callback is keyed by operateKey, so closedCallBack receives
                // "donothing_stopexped" as its action id when this window closes.
                tenureFormService.showTerminateWindow(this.getView(),tenureDy.get("employee.name"),null, new CloseCallBack(this, operateKey));
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent callBackEvent) {
        super.closedCallBack(callBackEvent);

        ExpedBillApplicationService expedService = new ExpedBillApplicationService();

        String actionId = callBackEvent.getActionId();
        // The launch window needs no follow-up here, so its close is ignored before any return
        // data is read.
        if ("donothing_exped".equals(actionId)) {
            return;
        }
        if (OPERATE_KEY_LIST.contains(actionId)) {
            Object returnData = callBackEvent.getReturnData();
            // The bill is updated only when the dialog returned a Map whose "success" value is
            // true. Any other return data does nothing.
            if ("donothing_finishexped".equals(actionId) && returnData instanceof Map) {
                Boolean success = (Boolean) ((Map) returnData).get("success");
                if (success) {
                    // The key is read from the current list selection when the dialog closes, and
                    // it is cast to Long when the bill is updated.
                    Object primaryKeyValue = getSelectedRows().getPrimaryKeyValues()[0];
                    // 获取考察信息
                    DynamicObject expedBill = expedService.queryExpedOriOneById("tenure", primaryKeyValue);
                    // Completion passes a null reason, together with the bill's tenure id, the
                    // bill id and the current user id.
                    expedService.completeOrTerminateExpedBill(ExpedStatusEnum.COMPLETE, null,
                            expedBill.getLong("tenure"), (Long) primaryKeyValue, RequestContext.get().getCurrUserId());
                    this.getView().showSuccessNotification(ResManager.loadKDString("考察已完成。", "ExpedBillList_3", "tdc-cadm-formplugin", new Object[0]));
                    // The list is refreshed so that the changed status and its icon show at once.
                    this.getView().invokeOperation("refresh");
                }
            }

            // Termination follows the same steps as completion, but it passes the dialog's
            // "terminatereason" value as the reason.
            if ("donothing_stopexped".equals(actionId) && returnData instanceof Map) {
                Boolean success = (Boolean) ((Map) returnData).get("success");
                if (success) {
                    Object primaryKeyValue = getSelectedRows().getPrimaryKeyValues()[0];
                    // 获取考察信息
                    DynamicObject expedBill = expedService.queryExpedOriOneById("tenure", primaryKeyValue);
                    // 更新既往考察的状态
                    expedService.completeOrTerminateExpedBill(ExpedStatusEnum.TERMINATED, ((Map) returnData).get("terminatereason"),
                            expedBill.getLong("tenure"), (Long) primaryKeyValue,
                            RequestContext.get().getCurrUserId());
                    this.getView().showSuccessNotification(ResManager.loadKDString("考察已终止。", "ExpedBillList_4", "tdc-cadm-formplugin", new Object[0]));
                    this.getView().invokeOperation("refresh");
                }

            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // The provider is given the "expedstatus" field and the numbers of the NOT, TO_BE_EXAMINE
        // and IN_EXAMINE statuses, in place of the default list data provider.
        args.setListDataProvider(new CadmFormService.DimissionIconProvider("expedstatus",
                Arrays.asList(ExpedStatusEnum.NOT.getNumber(), ExpedStatusEnum.TO_BE_EXAMINE.getNumber(), ExpedStatusEnum.IN_EXAMINE.getNumber())));
    }
}
