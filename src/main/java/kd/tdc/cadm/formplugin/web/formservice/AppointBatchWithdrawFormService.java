/*
 * Runs the withdraw of appointment bills (release bills, and the publicity bills through
 * AppointPublicityWithdrawFormService) in two steps, from a single bill form or from a list. The
 * first click is cancelled and the operation pre-run with the isopcancel marker: when every bill
 * passes, the withdraw reason dialog opens (close action "withdraw_all"); when some fail, a
 * confirmation page lists the bills in an exportable sheet (close action "withdraw_part"). Closing
 * either page runs "withdraw" again with the reason, on the passing bills only.
 */
package kd.tdc.cadm.formplugin.web.formservice;

import com.alibaba.fastjson.JSON;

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
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.application.service.CadmFormService;
import kd.tdc.cadm.bussiness.application.service.PublicityBillApplicationService;
import kd.tdc.cadm.common.enums.nominate.AppointStatusEnum;
import kd.tdc.cadm.formplugin.web.formservice.batchopbase.BaseBatchOpBaseFormService;
import kd.tdc.tdcs.formplugin.web.batchconfirm.ConfirmPageUtil;

public class AppointBatchWithdrawFormService extends BaseBatchOpBaseFormService {

    /**
     * Operation key invoked by all three close callbacks after the reason dialog or confirm page
     * closes.
     */
    private static final String WITHDRAW = "withdraw";
    /**
     * Keys of the two status columns; the head built in createExcelHeadData and each row map in
     * createExcelExportData must use the same keys or the columns stay empty.
     */
    private static final String EXCEL_IS_OPERABLE = "isoperable";
    private static final String EXCEL_CANNOT_OPERATE_REASON = "cannotoperatereason";

    /** Bills that become the rows of the confirmation sheet; set before a partial failure. */
    private DynamicObject[] exportBills;

    /**
     * 撤回操作 单条处理页面: pre-runs the withdraw on the page's bill; opens the reason dialog when
     * it passes, else shows why not.
     */
    public void beforeWithdrawOperationWithSingle(BeforeDoOperationEventArgs args, AbstractFormPlugin formPlugin) {
        // On the single bill there is no partial case: it passes and opens the reason dialog, or
        // it fails and no dialog opens.
        callSingleBillValidator(args, formPlugin, () -> showWithdrawWindowForm(formPlugin));
    }

    private void showWithdrawWindowForm(AbstractFormPlugin formPlugin) {
        FormShowParameter showParameter = new FormShowParameter();
        // cadm_withdraw is the reason dialog; its reason comes back under "textedittitle", which
        // withdrawAllCloseCallBack reads.
        showParameter.setFormId("cadm_withdraw");
        // The "withdraw_all" close action ties this dialog to withdrawAllCloseCallBack; the
        // partial page uses "withdraw_part" instead.
        showParameter.setCloseCallBack(new CloseCallBack(formPlugin, "withdraw_all"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        formPlugin.getView().showForm(showParameter);
    }

    /** 全部通过: runs the withdraw with the dialog's reason (and batch numbers, if any). */
    public void withdrawAllCloseCallBack(Map<String, Object> returnData, AbstractFormPlugin formPlugin) {
        // Works for both the single bill and the all-passed list, since no rows need to be dropped
        // from the selection.
        formPlugin.getView().invokeOperation(WITHDRAW, withdrawOption(returnData, "textedittitle"));
    }

    /** 部分通过: drops the failed bills from the selection, then runs the withdraw on the rest. */
    public void withdrawPartCloseCallBack(Map<String, Object> returnData, AbstractFormPlugin formPlugin) {
        IListView listView = (IListView) formPlugin.getView();
        // Failed rows leave the selection before the invoke, so the withdraw sees only the bills
        // that passed; removeSelected also clears the cached failure ids.
        removeSelected(listView, failPkIds(listView));
        // The confirmation page returns its reason under "details", unlike the reason dialog's
        // "textedittitle".
        listView.invokeOperation(WITHDRAW, withdrawOption(returnData, "details"));
    }

    /**
     * 公示部分通过: keeps only the selected bills of the batches that passed (cached under
     * "batchNumList"), then runs the withdraw on them with those batch numbers.
     */
    public void withdrawPartCloseCallBackPublicity(Map<String, Object> returnData, AbstractFormPlugin formPlugin) {
        IListView listView = (IListView) formPlugin.getView();
        // A JSON array of batch numbers that passed, cached on the page and forwarded unchanged to
        // the operation below.
        String batchNumList = listView.getPageCache().get("batchNumList");
        List<String> passBatchNums = JSON.parseArray(batchNumList, String.class);
        List<Object> failPkIds = failPkIds(listView);
        // Reloads only id and batch number for every selected bill to decide which batches failed
        // as a whole.
        DynamicObject[] bills = new PublicityBillApplicationService().queryPublicityBillById("id,pubbatchnum",
            listView.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList()));
        for (DynamicObject bill : bills) {
            String batchNum = bill.getString("pubbatchnum");
            // A bill in a batch that did not pass is also dropped, e.g. with passing ["B1"] a bill
            // in "B2" joins the failures; a bill with a blank batch number is not dropped by this
            // check.
            if (HRStringUtils.isNotBlank(batchNum) && !passBatchNums.contains(batchNum)) {
                failPkIds.add(bill.getPkValue());
            }
        }
        removeSelected(listView, failPkIds);
        OperateOption option = withdrawOption(returnData, "details");
        // The page-cached batch list overrides any batchNumList that withdrawOption took from the
        // returned data.
        option.setVariableValue("batchNumList", batchNumList);
        listView.invokeOperation(WITHDRAW, option);
    }

    /**
     * Builds the option for the confirmed run: a missing reason becomes "", batch numbers are
     * copied only when returned, and isopcancel "0" keeps the run from being cancelled as a
     * pre-run.
     */
    private static OperateOption withdrawOption(Map<String, Object> returnData, String reasonKey) {
        OperateOption option = OperateOption.create();
        Object reason = returnData.get(reasonKey);
        option.setVariableValue("textedittitle", reason == null ? "" : reason.toString());
        Object batchNumList = returnData.get("batchNumList");
        if (batchNumList != null) {
            option.setVariableValue("batchNumList", batchNumList.toString());
        }
        option.setVariableValue("isopcancel", "0");
        return option;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> failPkIds(IListView listView) {
        // The failure ids are cached as a Base64-serialized list; with no cache entry an empty
        // list comes back, and the result is copied into a new ArrayList so callers can add to it.
        String failPkIdString = listView.getPageCache().get("failpkid");
        return HRStringUtils.isEmpty(failPkIdString) ? new ArrayList<>()
            : new ArrayList<>((List<Object>) SerializationUtils.deSerializeFromBase64(failPkIdString));
    }

    private static void removeSelected(IListView listView, List<Object> pkIds) {
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        // Each failing key is wrapped in a ListSelectedRow and removed from the view's live
        // selection; the cache entry is then dropped so a later withdraw does not reuse stale ids.
        selectedRows.removeAll(pkIds.stream().map(ListSelectedRow::new).collect(Collectors.toList()));
        listView.getPageCache().remove("failpkid");
    }

    @Override
    protected boolean handleValidateResultForAllSuccess(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin) {
        // Every selected row passed, so the same reason dialog as the single bill opens, with no
        // confirmation page.
        showWithdrawWindowForm(formPlugin);
        return true;
    }

    @Override
    protected boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate, int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
        String allNumLbl = ResManager.loadKDString("共选中数据：{0}", "AppointBatchWithdrawFormService_0", "tdc-cadm-formplugin", allRowsSize);
        String fitLbl = ResManager.loadKDString("符合条件，可操作撤回的数据：", "AppointBatchWithdrawFormService_1", "tdc-cadm-formplugin");
        String noFitLbl = ResManager.loadKDString("不符合条件，将自动为您跳过的数据：", "AppointBatchWithdrawFormService_2", "tdc-cadm-formplugin");
        String excelName = ResManager.loadKDString("撤回操作确认数据", "AppointBatchWithdrawFormService_3", "tdc-cadm-formplugin");
        String reasonName = ResManager.loadKDString("撤回原因", "AppointBatchWithdrawFormService_4", "tdc-cadm-formplugin");
        // Counts follow the same split as the labels, e.g. 4 selected with 1 failing shows "3"
        // withdrawable and "1" skipped; the page also asks for the withdraw reason under the
        // "撤回原因" label.
        FormShowParameter confirmPage = ConfirmPageUtil.getSigReasonConfirmPage(allNumLbl, String.valueOf(allRowsSize - failSize),
            fitLbl, String.valueOf(failSize), noFitLbl, excelName, createExcelExportData(operationResult, operate, formPlugin),
            createExcelHeadData(operate), reasonName, "");
        // Routes the page's closing to withdrawPartCloseCallBack, or to
        // withdrawPartCloseCallBackPublicity for publicity bills.
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, "withdraw_part"));
        confirmPage.setCaption(ResManager.loadKDString("操作确认", "AppointBatchWithdrawFormService_5", "tdc-cadm-formplugin"));
        formPlugin.getView().showForm(confirmPage);
        return true;
    }

    @Override
    protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate) {
        CadmFormService cadmFormService = new CadmFormService();
        // The actstatus column title depends on the list's bill form, so release and publicity
        // bills get their own status caption.
        String formId = ((IListView) operate.getView()).getBillFormId();
        List<HRExportHeadObject> headDataList = new ArrayList<>(16);
        // The order of the list is the column order of the sheet; each key must match a key put
        // into the row maps.
        headDataList.add(new HRExportHeadObject("billno", ResManager.loadKDString("单据编号", "AppointBatchWithdrawFormService_6", "tdc-cadm-formplugin")));
        headDataList.add(new HRExportHeadObject("name", ResManager.loadKDString("姓名", "AppointBatchWithdrawFormService_7", "tdc-cadm-formplugin")));
        headDataList.add(new HRExportHeadObject("number", ResManager.loadKDString("工号", "AppointBatchWithdrawFormService_8", "tdc-cadm-formplugin")));
        headDataList.add(new HRExportHeadObject("nominatebill.aposition.name", ResManager.loadKDString("拟任岗位", "AppointBatchWithdrawFormService_9", "tdc-cadm-formplugin")));
        headDataList.add(new HRExportHeadObject("nominatebill.ajob.name", ResManager.loadKDString("拟任职位", "AppointBatchWithdrawFormService_10", "tdc-cadm-formplugin")));
        headDataList.add(new HRExportHeadObject("nominatebill.dposition.name", ResManager.loadKDString("拟免任岗", "AppointBatchWithdrawFormService_11", "tdc-cadm-formplugin")));
        headDataList.add(new HRExportHeadObject("nominatebill.djob.name", ResManager.loadKDString("拟免职位", "AppointBatchWithdrawFormService_12", "tdc-cadm-formplugin")));
        headDataList.add(new HRExportHeadObject("nominatebill.appointstatus", ResManager.loadKDString("任免状态", "AppointBatchWithdrawFormService_13", "tdc-cadm-formplugin")));
        headDataList.add(new HRExportHeadObject("actstatus", cadmFormService.getActBillStatusDesc(formId)));
        headDataList.add(new HRExportHeadObject(EXCEL_IS_OPERABLE, ResManager.loadKDString("是否可撤回", "AppointBatchWithdrawFormService_14", "tdc-cadm-formplugin")));
        headDataList.add(new HRExportHeadObject(EXCEL_CANNOT_OPERATE_REASON, ResManager.loadKDString("不可撤回的原因", "AppointBatchWithdrawFormService_15", "tdc-cadm-formplugin")));
        return headDataList;
    }

    @Override
    protected List<Map<String, Object>> createExcelExportData(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin) {
        CadmFormService cadmFormService = new CadmFormService();
        // Messages are keyed by primary key parsed as Long; several messages for one bill are
        // joined by line separators, e.g. bill 101 with "A" and "B" gives "A" and "B" on two
        // lines.
        Map<Long, String> errorInfo = operationResult.getAllErrorOrValidateInfo().stream().collect(Collectors.toMap(
            opInfo -> Long.valueOf(opInfo.getPkValue().toString()), IOperateInfo::getMessage, (v1, v2) -> v1 + System.lineSeparator() + v2));
        List<Map<String, Object>> exportData = new ArrayList<>(10);
        // Rows come from exportBills, not from the operation result, so the caller must set them
        // before a partial failure is handled.
        for (DynamicObject actBill : getExportBills()) {
            Map<String, Object> excelRowData = new HashMap<>(16);
            excelRowData.put("billno", actBill.get("billno"));
            excelRowData.put("name", actBill.getString("employee.name"));
            excelRowData.put("number", actBill.getString("employee.empnumber"));
            excelRowData.put("nominatebill.aposition.name", actBill.getString("nominatebill.aposition.name"));
            excelRowData.put("nominatebill.ajob.name", actBill.getString("nominatebill.ajob.name"));
            excelRowData.put("nominatebill.dposition.name", actBill.getString("nominatebill.dposition.name"));
            excelRowData.put("nominatebill.djob.name", actBill.getString("nominatebill.djob.name"));
            // An appointment status with no matching enum is written as an empty cell.
            AppointStatusEnum appointStatus = AppointStatusEnum.getEnumByVal(actBill.getString("nominatebill.appointstatus"));
            excelRowData.put("nominatebill.appointstatus", appointStatus == null ? "" : appointStatus.getName());
            excelRowData.put("actstatus", cadmFormService.getStatusName(actBill));
            // A bill with no message gets "是" and an empty reason cell; any message marks it "否"
            // with that message as the reason.
            String errorMessage = errorInfo.get(actBill.getLong("id"));
            excelRowData.put(EXCEL_IS_OPERABLE, HRStringUtils.isEmpty(errorMessage)
                ? ResManager.loadKDString("是", "AppointBatchWithdrawFormService_16", "tdc-cadm-formplugin")
                : ResManager.loadKDString("否", "AppointBatchWithdrawFormService_17", "tdc-cadm-formplugin"));
            excelRowData.put(EXCEL_CANNOT_OPERATE_REASON, errorMessage);
            exportData.add(excelRowData);
        }
        return exportData;
    }

    public DynamicObject[] getExportBills() {
        return exportBills;
    }

    /**
     * Set by the caller with the selected bills before the operation is pre-run, so that
     * createExcelExportData has rows to export.
     */
    public void setExportBills(DynamicObject[] exportBills) {
        this.exportBills = exportBills;
    }
}
