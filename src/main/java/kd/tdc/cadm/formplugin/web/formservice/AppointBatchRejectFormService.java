/*
 * Drives the two-step batch reject of appointment bills from a list view. After the inherited
 * batch validation, either every selected row passed and a modal asking for a reject reason opens,
 * or some rows failed and a confirmation page opens that lists every row in an exportable sheet
 * showing which can be rejected and why the others cannot. Closing either page hands its return
 * data to one of the two public callbacks, which run the "reject" operation again with the entered
 * reason. The sheet rows come from the bills stored through setExportBills, so those must be set
 * before the partial-failure path runs.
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
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.application.service.CadmFormService;
import kd.tdc.cadm.common.enums.nominate.AppointStatusEnum;
import kd.tdc.cadm.formplugin.web.formservice.batchopbase.BaseBatchOpBaseFormService;
import kd.tdc.tdcs.formplugin.web.batchconfirm.ConfirmPageUtil;

public class AppointBatchRejectFormService extends BaseBatchOpBaseFormService{

    /**
     * Column keys for the two status columns; the header list and the row maps must use the same
     * key so each value lands under its heading.
     */
    private static final String EXCEL_IS_OPERABLE = "isoperable";
    private static final String EXCEL_CANNOT_OPERATE_REASON = "cannotoperatereason";

    /**
     * Bills that become the rows of the confirmation sheet, one row per element;
     * createExcelExportData loops over this array directly, so it must be set before that method
     * runs.
     */
    private DynamicObject[] exportBills;

    private void showRejectWindowForm(AbstractFormPlugin formPlugin){
        IFormView view = formPlugin.getView();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cadm_reject");
        // The action id "reject_all" identifies this modal when it closes and pairs it with
        // rejectAllCloseCallBack, the handler for the case where every row passed.
        showParameter.setCloseCallBack(new CloseCallBack(formPlugin, "reject_all"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }

    /**
     * 全部通过处理完回调方法
     */
    public void rejectAllCloseCallBack(Map<String, Object> returnData, AbstractFormPlugin formPlugin){
        OperateOption option = OperateOption.create();
        // The reject modal returns its text under "textedittitle"; it is passed on as the operation
        // variable "textedittitle", and a missing key gives a null reason.
        String reason = (String)returnData.get("textedittitle");
        option.setVariableValue("textedittitle", reason);
        // A non-empty "isopcancel" marks this run as the confirmed execution; the terminate
        // service in this package only intercepts its operation when that variable is empty.
        option.setVariableValue("isopcancel", "0");
        formPlugin.getView().invokeOperation("reject",  option);

    }

    /**
     * 部分通过处理完回调方法
     */
    public void rejectPartCloseCallBack(Map<String, Object> returnData, AbstractFormPlugin formPlugin){
        IListView listView = (IListView)formPlugin.getView();

        // Expects the primary keys of the rows that failed validation to be cached under
        // "failpkid" as a Base64-serialized list.
        String failPkIdString = listView.getPageCache().get("failpkid");
        List<Object> failPkIds = (List) SerializationUtils.deSerializeFromBase64(failPkIdString);
        List<ListSelectedRow> failRows = failPkIds.stream().map(ListSelectedRow::new).collect(
            Collectors.toList());
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        // Dropping the failed rows from the list selection makes the following "reject" run only
        // on rows that passed, e.g. 5 selected with 2 cached failures leaves 3.
        selectedRows.removeAll(failRows);

        String reason = (String)returnData.get("details");
        OperateOption option = OperateOption.create();
        option.setVariableValue("textedittitle", reason);
        option.setVariableValue("isopcancel", "0");
        // Unlike the all-pass callback, this one invokes the operation on the list view whose
        // selection was just trimmed.
        listView.invokeOperation("reject",  option);
    }

    @Override
    protected boolean handleValidateResultForAllSuccess(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin) {
        // Only opens the reason modal; the operation itself runs later, from
        // rejectAllCloseCallBack.
        showRejectWindowForm(formPlugin);
        return true;
    }

    @Override
    protected boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate, int allRowsSize, int failSize, AbstractFormPlugin formPlugin){
        IListView listView = (IListView)formPlugin.getView();

        // The counts on the page are derived from the arguments: with 10 rows selected and 3
        // failing, it shows 10 in total, 7 that can be rejected and 3 that will be skipped.
        String allNumLbl = ResManager.loadKDString("共选中数据：{0}", "AppointBatchRejectFormService_0", "tdc-cadm-formplugin", allRowsSize);
        String fitNumLbl = String.valueOf(allRowsSize - failSize);
        String fitLbl = ResManager.loadKDString("符合条件，可操作驳回的数据：", "AppointBatchRejectFormService_1", "tdc-cadm-formplugin");

        String noFitNumLbl = String.valueOf(failSize);
        String noFitLbl = ResManager.loadKDString("不符合条件，将自动为您跳过的数据：", "AppointBatchRejectFormService_2", "tdc-cadm-formplugin");

        String excelName = ResManager.loadKDString("驳回操作确认数据", "AppointBatchRejectFormService_3", "tdc-cadm-formplugin");
        String reasonName = ResManager.loadKDString("驳回原因", "AppointBatchRejectFormService_4", "tdc-cadm-formplugin");
        String finalLbl = ResManager.loadKDString("流程将被驳回至上一活动环节处理人，且对应单据在当前活动环节将被隐藏，确定请填写以下信息：", "AppointBatchRejectFormService_5", "tdc-cadm-formplugin");

        // Header and row data are built by the overrides below and handed to the confirmation
        // page, which offers them as the sheet named by excelName.
        List<HRExportHeadObject> headDataList = createExcelHeadData(operate);
        List<Map<String, Object>> exportDataList = createExcelExportData(operationResult, operate, formPlugin);

        FormShowParameter confirmPage = ConfirmPageUtil.getSigReasonConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl, noFitLbl,
            excelName, exportDataList, headDataList, reasonName, finalLbl);
        // "reject_part" tags the confirmation page so its close is handled by
        // rejectPartCloseCallBack, which skips the failed rows.
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, "reject_part"));
        confirmPage.setCaption(ResManager.loadKDString("操作确认", "AppointBatchRejectFormService_6", "tdc-cadm-formplugin"));

        listView.showForm(confirmPage);
        return true;
    }

    @Override
    protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate){
        CadmFormService cadmFormService = new CadmFormService();
        IListView listView = (IListView) operate.getView();
        String formId =  listView.getBillFormId();

        // Each header pairs a row-map key with a localized caption; the row maps built in
        // createExcelExportData use the same keys, and the sheet columns follow this order.
        List<HRExportHeadObject> headDataList = new ArrayList<>(16);
        headDataList.add(new HRExportHeadObject("billno", ResManager.loadKDString("单据编号", "AppointBatchRejectFormService_7", "tdc-cadm-formplugin")));
        headDataList.add(new HRExportHeadObject("name", ResManager.loadKDString("姓名", "AppointBatchRejectFormService_8", "tdc-cadm-formplugin")));
        headDataList.add(new HRExportHeadObject("number", ResManager.loadKDString("工号", "AppointBatchRejectFormService_9", "tdc-cadm-formplugin")));
        headDataList.add(new HRExportHeadObject("nominatebill.aposition.name", ResManager.loadKDString("拟任岗位", "AppointBatchRejectFormService_10", "tdc-cadm-formplugin")));
        headDataList.add(new HRExportHeadObject("nominatebill.ajob.name", ResManager.loadKDString("拟任职位", "AppointBatchRejectFormService_17", "tdc-cadm-formplugin")));
        headDataList.add(new HRExportHeadObject("nominatebill.dposition.name", ResManager.loadKDString("拟免任岗", "AppointBatchRejectFormService_11", "tdc-cadm-formplugin")));
        headDataList.add(new HRExportHeadObject("nominatebill.appointstatus", ResManager.loadKDString("任免状态", "AppointBatchRejectFormService_12", "tdc-cadm-formplugin")));
        // The caption of the activity-status column comes from CadmFormService for the list's bill
        // form id, so it can differ per bill type.
        headDataList.add(new HRExportHeadObject("actstatus", cadmFormService.getActBillStatusDesc(formId)));
        headDataList.add(new HRExportHeadObject(EXCEL_IS_OPERABLE, ResManager.loadKDString("是否可驳回", "AppointBatchRejectFormService_13", "tdc-cadm-formplugin")));
        headDataList.add(new HRExportHeadObject(EXCEL_CANNOT_OPERATE_REASON, ResManager.loadKDString("不可驳回的原因", "AppointBatchRejectFormService_14", "tdc-cadm-formplugin")));
        return headDataList;
    }

    @Override
    protected List<Map<String, Object>> createExcelExportData(OperationResult operationResult, FormOperate operate,
                                                            AbstractFormPlugin formPlugin) {
        CadmFormService cadmFormService = new CadmFormService();
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        // Maps each failing bill's primary key, normalized to Long through its string form, to its
        // message; several messages for one bill are joined with the platform line separator, so
        // two messages for bill 101 become one two-line cell.
        Map<Long, String> errorInfo = allErrorOrValidateInfo.stream().collect(Collectors.toMap(
            opInfo -> Long.valueOf(opInfo.getPkValue().toString()), IOperateInfo::getMessage, (v1, v2) -> v1 + System.lineSeparator() + v2));

        List<Map<String, Object>> exportData = new ArrayList<>(10);
        DynamicObject[] actBills = getExportBills();

        for (DynamicObject actBill : actBills) {
            Map<String, Object> excelRowData = new HashMap<>(16);
            excelRowData.put("billno", actBill.get("billno"));
            excelRowData.put("name", actBill.getString("employee.name"));
            excelRowData.put("number", actBill.getString("employee.empnumber"));
            excelRowData.put("nominatebill.aposition.name", actBill.getString("nominatebill.aposition.name"));
            excelRowData.put("nominatebill.ajob.name", actBill.getString("nominatebill.ajob.name"));

            excelRowData.put("nominatebill.dposition.name", actBill.getString("nominatebill.dposition.name"));
            excelRowData.put("nominatebill.djob.name", actBill.getString("nominatebill.djob.name"));
            String appointStatus = actBill.getString("nominatebill.appointstatus");
            // The stored status value is turned into its display name through AppointStatusEnum.
            excelRowData.put("nominatebill.appointstatus", AppointStatusEnum.getEnumByVal(appointStatus).getName());
            excelRowData.put("actstatus", cadmFormService.getStatusName(actBill));


            long billId = actBill.getLong("id");
            // A bill with no entry in errorInfo gets a null message, so it is marked operable with
            // an empty reason; any message marks it not operable and shows the message as the
            // reason.
            String errorMessage = errorInfo.get(billId);
            excelRowData.put(EXCEL_IS_OPERABLE, HRStringUtils.isEmpty(errorMessage) ? ResManager.loadKDString("是", "AppointBatchRejectFormService_15", "tdc-cadm-formplugin")
                : ResManager.loadKDString("否", "AppointBatchRejectFormService_16", "tdc-cadm-formplugin"));
            excelRowData.put(EXCEL_CANNOT_OPERATE_REASON, errorMessage);
            exportData.add(excelRowData);
        }
        // Rows come out in the order of the stored bills, not in the order of the validation
        // messages.
        return exportData;
    }

    public DynamicObject[] getExportBills() {
        return exportBills;
    }

    public void setExportBills(DynamicObject[] exportBills) {
        this.exportBills = exportBills;
    }
}
