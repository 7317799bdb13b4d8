/*
 * Runs batch and single withdrawal of publicity bills, counting work by publicity batch number
 * rather than by row. The operation hooks first cancel the real operation and rerun the same
 * operation key through OperationServiceHelper with the isopcancel marker. They then branch on the
 * failed primary keys: none opens the cadm_pubwithdraw dialog, some open a confirmation page with
 * an exportable row list, and all show the validation messages. handleValidateResult writes the
 * failed keys, passing batch numbers and error texts into the list page cache.
 * createExcelExportData reads those caches plus exportBills, which must be set through
 * setExportBills before a partial failure reaches the confirmation page.
 */
package kd.tdc.cadm.formplugin.web.formservice;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.application.service.CadmFormService;
import kd.tdc.cadm.bussiness.application.service.PublicityBillApplicationService;
import kd.tdc.cadm.common.enums.nominate.AppointStatusEnum;
import kd.tdc.cadm.formplugin.web.formservice.batchopbase.BaseBatchOpBaseFormService;
import kd.tdc.tdcs.formplugin.web.batchconfirm.ConfirmPageUtil;

/**
 * 公示批量撤回操作
 */
public class AppointPublicityWithdrawFormService extends BaseBatchOpBaseFormService {
    /**
     * Export-row key for the localized yes/no column; a row is marked operable exactly when
     * createExcelExportData finds no error text for it.
     */
    private static final String EXCEL_IS_OPERABLE = "isoperable";
    /**
     * Export-row key holding the joined error text for a bill, or null when no error was found for
     * it.
     */
    private static final String EXCEL_CANNOT_OPERATE_REASON = "cannotoperatereason";

    /**
     * Bills listed in the confirmation export; this class reads it only in createExcelExportData
     * and never assigns it, so a caller must fill it through setExportBills before
     * showBatchConfirmPageDefault builds the export rows.
     */
    private DynamicObject[] exportBills;

    /**
     * Always opens this class's own reason-capturing confirmation page and returns true to report
     * the case as handled; when called from handleValidateResult, allRowsSize and failSize are
     * counts of batch numbers, not rows.
     */
    @Override
    protected boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate, int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
        //重写父类的方法
        showBatchConfirmPageDefault(operationResult, operate, allRowsSize, failSize, formPlugin);
        return true;
    }

    /**
     * Column definitions come from a fresh AppointBatchWithdrawFormService, so this export sheet
     * uses that service's headers for the row map keys built in createExcelExportData.
     */
    @Override
    protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate) {
        //复用任命批量撤回的表头
        AppointBatchWithdrawFormService appointBatchWithdrawFormService = new AppointBatchWithdrawFormService();
        return appointBatchWithdrawFormService.createExcelHeadData(operate);
    }

    /**
     * Builds one export row per bill in exportBills, not per selected list row and not from
     * operationResult; the error text comes from the page-cache maps that handleValidateResult
     * stores just before the confirmation page is opened.
     */
    @Override
    protected List<Map<String, Object>> createExcelExportData(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin) {
        //公示转清单表数据
        CadmFormService cadmFormService = new CadmFormService();
        List<Map<String, Object>> exportData = new ArrayList<>(10);
        DynamicObject[] actBills = this.getExportBills();

        // The cast requires the plugin to sit on a list view, because the error maps are read from
        // that view's page cache.
        final IListView listView = (IListView) formPlugin.getView();

        for (DynamicObject actBill : actBills) {
            Map<String, Object> publicityExcelRowData = Maps.newHashMap();
            publicityExcelRowData.put("billno", actBill.get("billno"));
            publicityExcelRowData.put("name", actBill.getString("employee.name"));
            publicityExcelRowData.put("number", actBill.getString("employee.empnumber"));
            publicityExcelRowData.put("nominatebill.aposition.name", actBill.getString("nominatebill.aposition.name"));
            publicityExcelRowData.put("nominatebill.ajob.name", actBill.getString("nominatebill.ajob.name"));
            publicityExcelRowData.put("nominatebill.dposition.name", actBill.getString("nominatebill.dposition.name"));
            publicityExcelRowData.put("nominatebill.djob.name", actBill.getString("nominatebill.djob.name"));
            String appointStatus = actBill.getString("nominatebill.appointstatus");
            // A stored status value that matches no AppointStatusEnum entry exports as an empty
            // string instead of a name.
            publicityExcelRowData.put("nominatebill.appointstatus", AppointStatusEnum.getEnumByVal(appointStatus) == null ? "" : AppointStatusEnum.getEnumByVal(appointStatus).getName());
            publicityExcelRowData.put("actstatus", cadmFormService.getStatusName(actBill));
            final String batchNum = actBill.getString("pubbatchnum");
            final long pk = actBill.getLong("id");

            String errorMessage;

            // Bills without a publicity batch number are looked up by primary key in errorInfo;
            // bills with one take the joined error of their whole batch. Example: batch P1 holds
            // bills 10 and 11 and only 11 failed with "x", so both rows get "x" and both count as
            // not operable.
            if (HRStringUtils.isBlank(batchNum)) {
                String errorInfoBase64 = listView.getPageCache().get("errorInfo");
                Map<Long, String> errorInfo = (Map<Long, String>) SerializationUtils.deSerializeFromBase64(errorInfoBase64);
                errorMessage = errorInfo.get(pk);
            } else {
                String batchNumMappingErrorBase64 = listView.getPageCache().get("batchNumMappingError");
                Map<String, String> batchNumMappingErrorMap = (Map<String, String>) SerializationUtils.deSerializeFromBase64(batchNumMappingErrorBase64);
                errorMessage = batchNumMappingErrorMap.get(batchNum);
            }
            // A missing or empty error text marks the row operable (yes); any text marks it not
            // operable (no) and is also copied into the reason column.
            publicityExcelRowData.put(EXCEL_IS_OPERABLE, HRStringUtils.isEmpty(errorMessage) ? ResManager.loadKDString("是", "AppointPublicityWithdrawFormService_0", "tdc-cadm-formplugin", new Object[0]) : ResManager.loadKDString("否", "AppointPublicityWithdrawFormService_1", "tdc-cadm-formplugin", new Object[0]));
            publicityExcelRowData.put(EXCEL_CANNOT_OPERATE_REASON, errorMessage);
            exportData.add(publicityExcelRowData);
        }
        return exportData;
    }

    /**
     * 撤回操作 单条处理页面
     *
     * @param args 操作前事件参数
     */
    public void beforeWithdrawOperationWithSingle(BeforeDoOperationEventArgs args, AbstractFormPlugin formPlugin) {
        PublicityBillApplicationService publicityBillService = new PublicityBillApplicationService();
        FormOperate operate = (FormOperate) args.getSource();
        OperateOption option = operate.getOption();
        //是否是第二次操作
        String isOpCancel = option.getVariableValue("isopcancel", null);
        // An empty isopcancel means the user triggered the operation directly; any value means a
        // follow-up call that already carries the marker, and the method then does nothing so the
        // operation proceeds.
        if (HRStringUtils.isEmpty(isOpCancel)) {
            //禁用默认校验
            args.setCancel(true);
            IFormView view = formPlugin.getView();
            OperateOption operateOption = OperateOption.create();
            BillShowParameter billShowParameter = (BillShowParameter) view.getFormShowParameter();

            String formId = billShowParameter.getFormId();
            //当前页面单据的id
            Object pkId = billShowParameter.getPkId();
            operateOption.setVariableValue("isopcancel", "1");
            //调用校验逻辑
            OperationResult preOpResult = OperationServiceHelper.executeOperate(operate.getOperateKey(), formId, new Object[]{pkId}, operateOption);
            List<Object> failPkId = preOpResult.getAllErrorOrValidateInfo().stream()
                    .map(IOperateInfo::getPkValue).distinct()
                    .collect(Collectors.toList());

            int failSize = failPkId.size();
            // With no failure, the tips flag is true only when more than one publicity bill shares
            // this bill's batch number, and the dialog receives that single batch number.
            if (failSize == 0) {
                String batchNum = formPlugin.getView().getModel().getDataEntity().getString("pubbatchnum");
                DynamicObject[] byPubBatchNum = publicityBillService.getByPubBatchNum("pubbatchnum,pubstatus", batchNum);
                showWithdraw(byPubBatchNum.length > 1, formPlugin, Lists.newArrayList(batchNum));
            } else {
                //校验失败
                view.showOperationResult(preOpResult);
            }
        }
    }

    @Override
    public void callValidatorBeforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs, String operateKey, AbstractFormPlugin formPlugin) {
        PublicityBillApplicationService publicityBillService = new PublicityBillApplicationService();
        FormOperate operate = (FormOperate) beforeDoOperationEventArgs.getSource();
        String opKey = operate.getOperateKey();
        // Only the operation key this hook was registered for is handled; any other operation
        // passes through untouched.
        if(!operateKey.equals(opKey)){
            return;
        }
        String isOpCancel = operate.getOption().getVariableValue("isopcancel", null);
        final IListView listView = (IListView) formPlugin.getView();
        // First pass only; a follow-up invokeOperation call that sets isopcancel skips validation,
        // so the operation runs normally.
        if (HRStringUtils.isEmpty(isOpCancel)) {
            beforeDoOperationEventArgs.setCancel(true);
            OperateOption operateOption = OperateOption.create();
            String formId = ((ListShowParameter) listView.getFormShowParameter()).getBillFormId();
            ListSelectedRowCollection selectedRows = listView.getSelectedRows();
            operateOption.setVariableValue("isopcancel", "1");
            //调用校验
            OperationResult preOpResult = OperationServiceHelper.executeOperate(operate.getOperateKey(), formId, selectedRows.getPrimaryKeyValues(), operateOption);
            List<Object> failPkId = preOpResult.getAllErrorOrValidateInfo().stream()
                    .map(IOperateInfo::getPkValue).distinct()
                    .collect(Collectors.toList());

            int failSize = failPkId.size();
            if (failSize == 0) {
                //获取选中行
                Object[] primaryKeyValues = selectedRows.getBillListSelectedRowCollection().getPrimaryKeyValues();
                boolean ifShowTips = true;
                //判断选择的批次号
                DynamicObject[] dynamicObjects = publicityBillService.queryPublicityBillById("pubbatchnum", Arrays.asList(primaryKeyValues));
                // Tips are always requested for a multi-row selection; for one row they are
                // skipped only when its batch holds exactly one bill, so a batch of 1 gives false
                // and a batch of 3 gives true.
                if(primaryKeyValues.length ==1){
                    //单选
                    String batchNum = dynamicObjects[0].getString("pubbatchnum");
                    DynamicObject[] byPubBatchNum = publicityBillService.getByPubBatchNum("id", batchNum);
                    ifShowTips = byPubBatchNum.length != 1;
                }
                // The dialog gets each distinct batch number once, so three selected bills from
                // the same batch pass a one-element list.
                List<String> batchNumList = Arrays.stream(dynamicObjects).map(dynamicObject-> dynamicObject.getString("pubbatchnum")).distinct().collect(Collectors.toList());
                showWithdraw(ifShowTips,formPlugin,batchNumList);
            } else {

                // Partial and total failures are sorted out by batch number in
                // handleValidateResult.
                handleValidateResult(preOpResult,operate, formPlugin);
            }
        }
    }

    /**
     * 处理校验结果
     */
    private void handleValidateResult(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin) {
        PublicityBillApplicationService publicityBillService = new PublicityBillApplicationService();
        final IListView listView = (IListView) formPlugin.getView();
        // Clears the failed keys of an earlier run; they are written again only when some, but not
        // all, batches fail.
        listView.getPageCache().remove("failpkid");
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        List<Object> failPkId = operationResult.getAllErrorOrValidateInfo().stream()
                .map(IOperateInfo::getPkValue).distinct()
                .collect(Collectors.toList());

        int failSize = failPkId.size();
        if (failSize == 0) {
            //如果无校验失败数据，则进入正常单据体操作流程
            if (!handleValidateResultForAllSuccess(operationResult, operate, formPlugin)) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("isopcancel", "0");
                listView.invokeOperation(operate.getOperateKey(), option);
            }
            return;
        }

        //查询所有选中的数据 --批次号 进行去重
        DynamicObject[] allSelectRowDynamic = publicityBillService.queryPublicityBillById("pubbatchnum", Arrays.asList(selectedRows.getPrimaryKeyValues()));
        List<String> allSelectBatchNumList = Arrays.stream(allSelectRowDynamic).map(dynamicObject -> dynamicObject.getString("pubbatchnum")).distinct().collect(Collectors.toList());
        int allRowsSize = CollectionUtils.isEmpty(allSelectBatchNumList) ? 0 : allSelectBatchNumList.size();


        //查询所有校验没通过的数据
        DynamicObject[] notPassValidateDynamic = publicityBillService.queryPublicityBillById("pubbatchnum",failPkId);
        List<String> notPassBatchNumList = Arrays.stream(notPassValidateDynamic).map(dynamicObject -> dynamicObject.getString("pubbatchnum")).distinct().collect(Collectors.toList());
        failSize = CollectionUtils.isEmpty(notPassBatchNumList) ? 0 : notPassBatchNumList.size();

        // Every selected batch has at least one failing bill, so no batch can be withdrawn; the
        // all-fail hook runs, and if it returns false the validation messages are shown instead.
        if (failSize == allRowsSize) {
            if (!handleValidateResultForAllFail(operationResult, operate, formPlugin)) {
                showValidateErrorMessage(operationResult, operate);
            }
            return;
        }

        //作差，得到校验通过的批次号
        allSelectBatchNumList.removeAll(notPassBatchNumList);


        // 存储校验失败的主键集合
        String failPkIdString = SerializationUtils.serializeToBase64(failPkId);
        listView.getPageCache().put("failpkid", failPkIdString);

        listView.getPageCache().put("batchNumList", SerializationUtils.toJsonString(allSelectBatchNumList));

        // 合并校验失败信息,key:主键 value: 所有展示信息换行拼接
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        // Keys the messages by the primary key parsed as Long; several messages for one bill are
        // joined with the line separator, so "a" and "b" for bill 7 become "a", newline, "b".
        Map<Long, String> errorInfo = allErrorOrValidateInfo
                .stream().collect(Collectors.
                        toMap(opInfo -> Long.valueOf(opInfo.getPkValue().toString()),
                                IOperateInfo::getMessage,
                                (v1, v2) -> v1 + System.lineSeparator() + v2));

        // Maps each failing batch number to its bills' errors, joining them when one batch has
        // several failing bills; createExcelExportData uses this map for bills that carry a batch
        // number.
        Map<String, String> batchNumMappingError = Arrays.stream(notPassValidateDynamic).collect(Collectors.toMap(dynamic -> dynamic.getString("pubbatchnum"),
                dynamicObject -> errorInfo.get(dynamicObject.getLong("id")),
                (v1, v2) -> v1 + System.lineSeparator() + v2));

        listView.getPageCache().put("batchNumMappingError", SerializationUtils.serializeToBase64(batchNumMappingError));

        //存储错误信息
        listView.getPageCache().put("errorInfo", SerializationUtils.serializeToBase64(errorInfo));

        // The cache entries written above must exist before this call, because the confirmation
        // page built here reads them through createExcelExportData.
        handleValidateResultForSomeFail(operationResult, operate, allRowsSize, failSize, formPlugin);
    }

    /**
     * 部分校验失败时的撤回确认页面
     */
    private void showBatchConfirmPageDefault(OperationResult operationResult, FormOperate operate, int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
        final IListView listView = (IListView) formPlugin.getView();
        // The operable count is the difference of the two batch counts, e.g. 3 selected and 1
        // failing gives 2.
        String fitNumLbl = String.valueOf(allRowsSize - failSize);
        String allNumLbl = ResManager.loadKDString("共选中数据：{0}", "AppointPublicityWithdrawFormService_2", "tdc-cadm-formplugin", new Object[]{allRowsSize});
        String noFitNumLbl = String.valueOf(failSize);
        String fitLbl = ResManager.loadKDString("符合条件，可操作撤回的数据：", "AppointPublicityWithdrawFormService_3", "tdc-cadm-formplugin", new Object[0]);
        String excelName = ResManager.loadKDString("撤回操作确认数据", "AppointPublicityWithdrawFormService_4", "tdc-cadm-formplugin", new Object[0]);
        String noFitLbl = ResManager.loadKDString("不符合条件，将自动为您跳过的数据：", "AppointPublicityWithdrawFormService_5", "tdc-cadm-formplugin", new Object[0]);
        String reasonName = ResManager.loadKDString("撤回原因", "AppointPublicityWithdrawFormService_6", "tdc-cadm-formplugin", new Object[0]);

        List<HRExportHeadObject> headDataList = createExcelHeadData(operate);
        List<Map<String, Object>> exportDataList = createExcelExportData(operationResult, operate, formPlugin);

        FormShowParameter confirmPage = ConfirmPageUtil.getSigReasonConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl,
                noFitLbl, excelName, exportDataList, headDataList, reasonName, "");
        // The withdraw_part callback key lets the plugin tell this confirmation page's close apart
        // from the withdraw_all dialog opened by showWithdraw.
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, "withdraw_part"));
        confirmPage.setCaption(ResManager.loadKDString("操作确认", "AppointPublicityWithdrawFormService_7", "tdc-cadm-formplugin", new Object[0]));
        // Forwards the JSON list of passing batch numbers cached in handleValidateResult, so the
        // page carries only batches that validated.
        confirmPage.setCustomParam("batchNumList",listView.getPageCache().get("batchNumList"));
        listView.showForm(confirmPage);
    }


    /**
     * 打开撤回页面
     */
    private void showWithdraw(boolean ifShowTips,
                              AbstractFormPlugin formPlugin,
                              List<String> batchNumList) {
        // Opens cadm_pubwithdraw as a modal with the tips flag and the batch numbers as a JSON
        // string; closing it fires the withdraw_all callback on the plugin.
        IFormView view = formPlugin.getView();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("ifShowTips",ifShowTips);
        showParameter.setCustomParam("batchNumList", SerializationUtils.toJsonString(batchNumList));
        showParameter.setFormId("cadm_pubwithdraw");
        showParameter.setCloseCallBack(new CloseCallBack(formPlugin, "withdraw_all"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }

    public DynamicObject[] getExportBills() {
        return exportBills;
    }

    public void setExportBills(DynamicObject[] exportBills) {
        this.exportBills = exportBills;
    }
}
