/*
 * Handles the print operation on a resume list. Before the operation runs, it rejects selections
 * of more than ten rows and otherwise defers to the base validation. When only some rows pass, it
 * opens a confirmation page with counts and an Excel file. Each Excel row holds a bill's person
 * data, whether it can be printed, and its combined error messages. The rows come from
 * exportBills, so setExportBills must be called before the confirmation is built. After
 * confirmation, printPartCloseCallBack removes the failed keys, taken from the page cache entry
 * "failpkid", from the selection and invokes "listprint" again with isopcancel set to "0".
 */
package kd.tdc.cadm.formplugin.web.formservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.formplugin.web.formservice.batchopbase.BaseBatchOpBaseFormService;
import kd.tdc.cadm.formplugin.web.resume.CadreResumeListPlugin;
import kd.tdc.tdcs.formplugin.web.batchconfirm.ConfirmPageUtil;

/**
 * 集中委任通用公共服务.
 */
public class AppointBatchPrintFormService extends BaseBatchOpBaseFormService
{
    /**
     * 打印确认页面中导出Excel所用的单据，需在调用前预先设置
     */
    private DynamicObject[] exportBills;
    /**
     * These keys are used both in the header list and in each row map, which is what ties each
     * cell value to its column; renaming one side alone would empty that column.
     */
    private static final String EXCEL_IS_OPERABLE = "isoperable";
    private static final String EXCEL_CANNOT_OPERATE_REASON = "cannotoperatereason";

    // 单次打印最多可选中的记录数
    private static final int MAX_SELECT_ROWS = 10;

    /**
     * 打印操作选中的记录中存在不符合打印条件时触发，跳出二次确认页面中所有符合条件的记录进行打印
     *
     * @param formPlugin 履历列表插件
     */
    public void printPartCloseCallBack(CadreResumeListPlugin formPlugin)
    {
        IListView listView = (IListView)formPlugin.getView();
        // Precondition: the page cache must already hold a Base64-serialized List of the failed
        // primary keys under "failpkid".
        String failPkIdString = listView.getPageCache().get("failpkid");
        // 获取操作提示页面中，上抛错误校验时记录列表失败的序列化主键id
        List<Object> failPkIds = (List<Object>)SerializationUtils.deSerializeFromBase64(failPkIdString);
        // Each failed key is wrapped as a ListSelectedRow so the selection's removeAll can compare
        // the wrapped rows with the selected rows.
        List<ListSelectedRow> failRows =
            failPkIds.stream().map(ListSelectedRow::new).collect(Collectors.toList());
        // 获取列表中选中的记录
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        // 从列表选中的记录中移除操作提示页面中校验不通过必须提示的记录
        selectedRows.removeAll(failRows);
        OperateOption option = OperateOption.create();
        // 不取消操作，继续打印
        option.setVariableValue("isopcancel", "0");
        // Invokes the print operation again from the list view. The selection, reduced in place
        // above, now holds only the rows that passed.
        listView.invokeOperation("listprint", option);
    }

    @Override
    public void callValidatorBeforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs, String operateKey,
        AbstractFormPlugin formPlugin)
    {
        IListView listView = (IListView)formPlugin.getView();
        // 列表中选中的数据
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        int size = selectedRows.size();
        // Up to ten rows are accepted. Eleven or more are rejected before super runs, so the base
        // validation never runs for an oversized selection.
        if(size > MAX_SELECT_ROWS)
            {
            listView.showErrorNotification(ResManager.loadKDString("操作失败。一次最多可打印10份履历。",
                    "AppointBatchPrintFormService_18", "tdc-cadm-formplugin"));
            // Cancelling the event and returning at once stops the print operation entirely.
            beforeDoOperationEventArgs.setCancel(true);
            return;
        }
        super.callValidatorBeforeDoOperation(beforeDoOperationEventArgs, operateKey, formPlugin);
    }

    @Override
    protected boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate,
        int allRowsSize, int failSize, AbstractFormPlugin formPlugin)
    {
        IListView listView = (IListView)formPlugin.getView();
        String allNumLbl = ResManager.loadKDString("共选中数据：{0}", "AppointBatchPrintFormService_0", "tdc-cadm-formplugin",
            allRowsSize);
        // For example, 8 selected with 2 failing shows "6" as printable and "2" as skipped.
        String fitNumLbl = String.valueOf(allRowsSize - failSize);
        String fitLbl = ResManager.loadKDString("符合条件，可操作的数据：", "AppointBatchPrintFormService_1", "tdc-cadm-formplugin");
        String noFitNumLbl = String.valueOf(failSize);
        String noFitLbl =
            ResManager.loadKDString("不符合条件，将自动为您跳过的数据：", "AppointBatchPrintFormService_2", "tdc-cadm-formplugin");
        // Excel名
        String excelName = ResManager.loadKDString("打印操作确认数据", "AppointBatchPrintFormService_3", "tdc-cadm-formplugin");
        String finalLbl = ResManager.loadKDString("继续打印？", "AppointBatchPrintFormService_4", "tdc-cadm-formplugin");
        List<HRExportHeadObject> headDataList = createExcelHeadData(operate);
        List<Map<String, Object>> exportDataList = createExcelExportData(operationResult, operate, formPlugin);
        FormShowParameter confirmPage = ConfirmPageUtil.getBatchConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl,
            noFitLbl, finalLbl, excelName, exportDataList, headDataList);
        // "listprintok" is the action id formPlugin receives when the confirmation closes; its
        // handler is where the continued print starts.
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, "listprintok"));
        confirmPage.setCaption(ResManager.loadKDString("操作确认", "AppointBatchPrintFormService_5", "tdc-cadm-formplugin"));
        listView.showForm(confirmPage);
        return true;
    }

    @Override
    protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate)
    {
        // Seven columns are added, in this order: person details first, then the printable flag
        // and the reason.
        List<HRExportHeadObject> headDataList = new ArrayList<>(16);
        headDataList.add(new HRExportHeadObject("name", ResManager.loadKDString("姓名", "AppointBatchPrintFormService_6", "tdc-cadm-formplugin")));
        headDataList.add(new HRExportHeadObject("number", ResManager.loadKDString("工号", "AppointBatchPrintFormService_7", "tdc-cadm-formplugin")));
        headDataList.add(new HRExportHeadObject("gender", ResManager.loadKDString("性别", "AppointBatchPrintFormService_8", "tdc-cadm-formplugin")));
        headDataList.add(new HRExportHeadObject("workunit", ResManager.loadKDString("单位", "AppointBatchPrintFormService_10", "tdc-cadm-formplugin")));
        headDataList.add(new HRExportHeadObject("position", ResManager.loadKDString("职务", "AppointBatchPrintFormService_11", "tdc-cadm-formplugin")));
        headDataList.add(new HRExportHeadObject(EXCEL_IS_OPERABLE, ResManager.loadKDString("是否可以打印", "AppointBatchPrintFormService_14", "tdc-cadm-formplugin")));
        headDataList.add(
            new HRExportHeadObject(EXCEL_CANNOT_OPERATE_REASON, ResManager.loadKDString("不可打印的原因", "AppointBatchPrintFormService_15", "tdc-cadm-formplugin")));
        return headDataList;
    }

    @Override
    protected List<Map<String, Object>> createExcelExportData(OperationResult operationResult, FormOperate operate,
        AbstractFormPlugin formPlugin)
    {
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        // 失败记录的主键id与错误信息提示一一对应
        Map<Long, String> errorInfo = allErrorOrValidateInfo.stream()
            .collect(Collectors.toMap(opInfo -> Long.valueOf(opInfo.getPkValue().toString()), IOperateInfo::getMessage,
                (v1, v2) -> v1 + System.lineSeparator() + v2));
        List<Map<String, Object>> exportData = new ArrayList<>(10);
        // Rows come from exportBills, not from operationResult. Every bill set there becomes a
        // row, whether it passed or failed, and the error map only fills in the last two columns.
        DynamicObject[] actBills = getExportBills();
        for (DynamicObject actBill : actBills)
        {
            long billId = actBill.getLong("id");
            Map<String, Object> excelRowData = new HashMap<>(16);
            // Dotted paths read properties of the referenced employee and gender objects, so
            // exportBills must be loaded with those properties.
            excelRowData.put("name", actBill.getString("employee.name"));
            excelRowData.put("number", actBill.getString("employee.empnumber"));
            excelRowData.put("gender", actBill.getString("gender.name"));
            excelRowData.put("workunit", actBill.getString("workunit"));
            excelRowData.put("position", actBill.getString("position"));
            // The bill id is looked up as a Long, matching the keys parsed above. A bill with no
            // message is marked 是, and a bill with one is marked 否 with that message as the
            // reason.
            String errorMessage = errorInfo.get(billId);
            excelRowData.put(EXCEL_IS_OPERABLE,
                HRStringUtils.isEmpty(errorMessage) ? ResManager.loadKDString("是", "AppointBatchPrintFormService_16", "tdc-cadm-formplugin")
                    : ResManager.loadKDString("否", "AppointBatchPrintFormService_17", "tdc-cadm-formplugin"));
            excelRowData.put(EXCEL_CANNOT_OPERATE_REASON, errorMessage);
            exportData.add(excelRowData);
        }
        return exportData;
    }

    /**
     * Returns whatever array setExportBills last stored; the same array is not copied.
     */
    public DynamicObject[] getExportBills()
    {
        return exportBills;
    }

    /**
     * Must be called before the confirmation page is built, because createExcelExportData iterates
     * this array.
     */
    public void setExportBills(DynamicObject[] exportBills)
    {
        this.exportBills = exportBills;
    }

}
