/*
 * Handles the cadre resume list, its columns, its sort order and batch resume printing. Pressing
 * the list print button checks the selected rows, hands their bills to the batch print validator
 * and, when the operation succeeds, opens the resume print window with the selected ids. That
 * window returns a file link through a close callback, which is then previewed in a new main tab;
 * a second callback action finishes a partial print.
 */
package kd.tdc.cadm.formplugin.web.resume;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.tdc.cadm.bussiness.application.service.CadreResumeApplicationService;
import kd.tdc.cadm.formplugin.web.formservice.AppointBatchPrintFormService;
import kd.tdc.cadm.formplugin.web.formservice.CadreResumeCommonService;
import kd.tdc.cadm.formplugin.web.formservice.PrintFormService;
import kd.tdc.tdcs.bussiness.application.formservice.FormCommonService;

/**
 * <p>干部简历列表插件</p >
 *
 */
public final class CadreResumeListPlugin extends HRCoreBaseBillList {
    /**
     * Operation key of the print button; it is also the action id of the print window's close
     * callback.
     */
    private static final String PRINT = "listprint";
    //最大选择行数量
    private static final int MAX_SELECT_ROWS = 10;


    /**
     * The shared form service adjusts the list columns, with "employee.empnumber" passed as the
     * column key it works on.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        FormCommonService formCommonService = new FormCommonService();
        formCommonService.beforeCreateListColumns(args, "employee.empnumber");
    }

    /**
     * 过滤升序排列
     */
    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        // Replaces the ordering set by the super call: rows are sorted by post status first, then
        // by employee number.
        setFilterEvent.setOrderBy("poststatus asc,employee.empnumber asc");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AppointBatchPrintFormService appointBatchPrintFormService = new AppointBatchPrintFormService();

        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        // Only the print operation is checked here; other operations keep the base class handling.
        if (PRINT.equals(operateKey)) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            int size = selectedRows.size();
            // Eleven or more rows cancel the operation with an error that names the limit of ten,
            // although the bills are still queried and the validator still runs afterwards.
            if (size > MAX_SELECT_ROWS) {
                //条数最大设定为10条
                this.getView().showErrorNotification(ResManager.loadKDString("操作失败。一次最多可打印" + MAX_SELECT_ROWS + "份履历。", "CadreResumeListPlugin_0", "tdc-cadm-formplugin"));
                args.setCancel(true);
            }
            // The validator works on the selected bills, which are queried here with the fields
            // the printout needs.
            appointBatchPrintFormService.setExportBills(queryBills());
            appointBatchPrintFormService.callValidatorBeforeDoOperation(args, PRINT, this);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (PRINT.equals(operateKey)) {
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            boolean success = operationResult.isSuccess();
            // The print window opens only after a successful operation, and the primary keys of
            // the selected rows are what it receives.
            if (success) {
                ListSelectedRowCollection selectedRows = this.getSelectedRows();
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                List<Object> pkIdList = Lists.newArrayList(primaryKeyValues);

                showForm(pkIdList);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        AppointBatchPrintFormService appointBatchPrintFormService = new AppointBatchPrintFormService();

        PrintFormService printFormService = new PrintFormService();

        // 获取调用参数 action
        String actionId = closedCallBackEvent.getActionId();
        // 回调消息内容 json
        Object returnData = closedCallBackEvent.getReturnData();
        // A window closed without return data needs no further work for either action.
        if (null == returnData) {
            return;
        }

        if (PRINT.equals(actionId)) {
            // The print window returns a file link as a string, and that link is shown in a new
            // main tab.
            printFormService.previewFile(this.getView(), returnData.toString(), ShowType.MainNewTabPage);
        }
        if ("listprintok".equals(actionId)) {
            // The "listprintok" action comes from the batch print service's own dialog, whose
            // follow-up that service handles.
            appointBatchPrintFormService.printPartCloseCallBack(this);
        }
    }

    /**
     * 展示表单
     */
    private void showForm(List<Object> pkIdList) {
        CadreResumeCommonService cadreResumeCommonService = new CadreResumeCommonService();
        // Opens the "cadm_resumeprint" window, whose plugin reads the "id" custom parameter set
        // below.
        FormShowParameter formShowParameter = cadreResumeCommonService.showForm("cadm_resumeprint");
        Map<String, Object> paramMap = Maps.newHashMap();
        paramMap.put("id", pkIdList);
        formShowParameter.setCustomParams(paramMap);
        // The PRINT action id routes the returned link to the preview branch of closedCallBack.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, PRINT));
        this.getView().showForm(formShowParameter);
    }


    private DynamicObject[] queryBills() {
        CadreResumeApplicationService cadreResumeApplicationService = new CadreResumeApplicationService();
        List<Object> pkIds = this.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        // Loads only the id, employee name and number, gender name, age, position and work unit of
        // the selected rows.
        return cadreResumeApplicationService.queryBills("id,employee.name,employee.empnumber,gender.name,age,position,workunit", pkIds);

    }
}
