/*
 * Runs the terminate operation on appointment bills in two steps, both from a single bill form and
 * from a list. The single-bill path cancels the first click, pre-runs the operation on the server
 * for that bill and opens the termination reason modal only if nothing failed. The list path
 * relies on the inherited batch validation: all-pass opens the same modal, partial failure opens a
 * confirmation page with an exportable sheet and, for nominate bills, a suggested reason. Both
 * pages hand their return data to a callback that reinvokes "terminate" with the reason and a
 * non-empty "isopcancel", so the check does not intercept again.
 */
package kd.tdc.cadm.formplugin.web.formservice;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.application.service.CadmFormService;
import kd.tdc.cadm.bussiness.application.service.NominateApplicationService;
import kd.tdc.cadm.formplugin.web.formservice.batchopbase.BaseBatchOpBaseFormService;
import kd.tdc.tdcs.formplugin.web.batchconfirm.ConfirmPageUtil;

public class AppointBatchTerminateFormService extends BaseBatchOpBaseFormService {

    private static final Log logger = LogFactory.getLog(AppointBatchTerminateFormService.class);

    /**
     * Page-cache key under which the failed primary keys are read back, as a Base64-serialized
     * list, in the partial callback.
     */
    private static final String CACHE_FAILPKID = "failpkid";

    /**
     * 单张单据终止任免时操作校验
     */
    public void callSingleBillTerminateValidatorBeforeDoOp(BeforeDoOperationEventArgs args,
        AbstractFormPlugin formPlugin){
        FormOperate operate = (FormOperate) args.getSource();
        OperateOption option = operate.getOption();
        // The variable is absent on the user's click and set to "0" by the callbacks, so only the
        // first pass is intercepted and the second pass runs the operation normally.
        String isOpCancel = option.getVariableValue("isopcancel", null);
        if(HRStringUtils.isEmpty(isOpCancel)){

            IFormView view = formPlugin.getView();
            // The click is cancelled first so the operation never runs before a reason has been
            // collected.
            args.setCancel(true);
            OperateOption operateOption = OperateOption.create();
            // The pre-run carries "1" so it is not itself intercepted, and its validation results
            // decide what happens next.
            operateOption.setVariableValue("isopcancel", "1");
            BillShowParameter billShowParameter = (BillShowParameter) view.getFormShowParameter();
            String formId = billShowParameter.getFormId();
            // The bill is identified from the view's show parameter, so this path expects a bill
            // view; the cast fails on any other view.
            Object pkId = billShowParameter.getPkId();

            OperationResult preOpResult = OperationServiceHelper.executeOperate(
                operate.getOperateKey(), formId, new Object[] { pkId }, operateOption);
            // Distinct primary keys of the error or validation messages; a bill with several
            // messages counts once, so for this single-bill run the size is 0 or 1.
            List<Object> failPkId = preOpResult.getAllErrorOrValidateInfo().stream()
                .map(IOperateInfo::getPkValue).distinct().collect(
                    Collectors.toList());
            int failSize = failPkId.size();
            if(failSize == 0){
                showTerminateForm(formPlugin);
            }else{
                // On failure the validation messages are shown and no modal opens, so the user has
                // to start the operation again.
                view.showOperationResult(preOpResult);
            }
        }

    }

    /**
     * 终止任免全部通过处理完回调方法
     */
    public void doTerminateAllCloseCallBack(Object returnData, AbstractFormPlugin formPlugin){
        Map<String, Object> terminateReasonMap = (Map<String, Object>) returnData;
        // The termination modal returns the reason under "terminatereason", which becomes the
        // operation variable "terminationidea".
        String reason = (String)terminateReasonMap.get("terminatereason");
        OperateOption option = OperateOption.create();
        option.setVariableValue("terminationidea", reason);
        option.setVariableValue("isopcancel", "0");
        formPlugin.getView().invokeOperation("terminate",  option);

    }

    /**
     * 终止任免部分通过处理完回调方法
     */
    public void doTerminatePartCloseCallBack(Object returnData, AbstractFormPlugin formPlugin){
        Map<String, Object> result = (Map<String, Object>) returnData;
        IListView listView = (IListView)formPlugin.getView();
        // Proceeds only when the page returned data and "iscofirm" is true; closing without
        // confirming leaves the selection untouched and runs nothing.
        if(!CollectionUtils.isEmpty(result) && (boolean)result.get("iscofirm")){
            //如果是选择了继续操作请清除失败数据
            String failPkIdString = listView.getPageCache().get(CACHE_FAILPKID);
            List<Object> failPkIds = (List) SerializationUtils.deSerializeFromBase64(failPkIdString);
            List<ListSelectedRow> failRows = failPkIds.stream().map(ListSelectedRow::new).collect(
                Collectors.toList());
            ListSelectedRowCollection selectedRows = listView.getSelectedRows();
            // Failed rows are removed from the list selection so "terminate" runs only on rows
            // that passed, e.g. 8 selected with 3 cached failures leaves 5.
            selectedRows.removeAll(failRows);

            // The confirmation page returns its reason under "details", unlike the modal's
            // "terminatereason".
            String reason = (String)result.get("details");
            OperateOption option = OperateOption.create();
            option.setVariableValue("terminationidea", reason);
            option.setVariableValue("isopcancel", "0");
            listView.invokeOperation("terminate",  option);
        }
    }

    @Override
    protected boolean handleValidateResultForAllSuccess(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin) {
        showTerminateForm(formPlugin);
        return true;
    }

    private void showTerminateForm(AbstractFormPlugin formPlugin){
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cadm_termination");
        // The close action id "cadm_termination" pairs this modal with
        // doTerminateAllCloseCallBack, and the current view's custom params are passed on to the
        // modal unchanged.
        showParameter.setCloseCallBack(new CloseCallBack(formPlugin, "cadm_termination"));
        Map<String, Object> customParams = formPlugin.getView().getFormShowParameter().getCustomParams();
        showParameter.setCustomParams(customParams);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        formPlugin.getView().showForm(showParameter);
    }

    @Override
    protected boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate, int allRowsSize, int failSize, AbstractFormPlugin formPlugin){
        IListView listView = (IListView)formPlugin.getView();

        String allNumLbl = ResManager.loadKDString("共选中数据：{0}", "AppointBatchTerminateFormService_0", "tdc-cadm-formplugin", allRowsSize);
        // With 8 rows selected and 3 failing, the page reports 8 selected, 5 that can be
        // terminated and 3 that will be skipped.
        String fitNumLbl = String.valueOf(allRowsSize - failSize);
        String fitLbl = ResManager.loadKDString("符合条件，可操作终止任免的数据:", "AppointBatchTerminateFormService_1", "tdc-cadm-formplugin");

        String noFitNumLbl = String.valueOf(failSize);
        String noFitLbl = ResManager.loadKDString("不符合条件，将自动为您跳过的数据：", "AppointBatchTerminateFormService_2", "tdc-cadm-formplugin");

        String excelName = ResManager.loadKDString("终止任免操作确认数据", "AppointBatchTerminateFormService_3", "tdc-cadm-formplugin");
        String reasonName = ResManager.loadKDString("终止原因", "AppointBatchTerminateFormService_4", "tdc-cadm-formplugin");
        String finalLbl = ResManager.loadKDString("终止任免后，所选人员的任免流程将全部终止，不可撤销。确认继续操作请填写终止原因：", "AppointBatchTerminateFormService_5", "tdc-cadm-formplugin");

        List<HRExportHeadObject> headDataList = createExcelHeadData(operate);
        List<Map<String, Object>> exportDataList = createExcelExportData(operationResult, operate, formPlugin);

        FormShowParameter confirmPage = ConfirmPageUtil.getSigReasonConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl, noFitLbl,
            excelName, exportDataList, headDataList, reasonName, finalLbl);
        // "terminate" tags the confirmation page so its close reaches
        // doTerminatePartCloseCallBack.
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, "terminate"));
        confirmPage.setCaption(ResManager.loadKDString("操作确认", "AppointBatchTerminateFormService_6", "tdc-cadm-formplugin"));
        // Must run before showForm, since it adds the suggested reason as a custom parameter of
        // the page.
        setTerminationReasonParam(operationResult, formPlugin, confirmPage);
        listView.showForm(confirmPage);
        return true;
    }

    /**
     * 设置终止原因的参数
     * */
    private void setTerminationReasonParam(OperationResult operationResult,
        AbstractFormPlugin formPlugin, FormShowParameter confirmPage) {
        NominateApplicationService nominateApplicationService = new NominateApplicationService();
        CadmFormService cadmFormService = new CadmFormService();
        try{
            IListView listView = (IListView) formPlugin.getView();
            String billFormId = listView.getBillFormId();
            // The suggested reason applies only to lists of the nominate bill form; for other
            // forms the page opens without it.
            if("cadm_nominatebill".equals(billFormId)){
                Set<Long> failPkId = operationResult.getAllErrorOrValidateInfo().stream().map(
                    p -> (Long) p.getPkValue()).collect(Collectors.toSet());
                // Bills that passed are all bills in the result minus those with messages: keys
                // {1, 2, 3} with messages on 2 give {1, 3}. Result keys are parsed from their
                // string form, while failing keys are cast to Long directly.
                Set<Long> allPkId = operationResult.getBillNos().keySet().stream().map(
                    p -> Long.parseLong(String.valueOf(p))).collect(Collectors.toSet());
                allPkId.removeAll(failPkId);
                if(!CollectionUtils.isEmpty(allPkId)){
                    DynamicObject[] nominateBills = nominateApplicationService.queryNominateBillsByIds(
                        "id,employee", allPkId.stream().collect(Collectors.toList()));
                    List<Long> empIdList = Arrays.stream(nominateBills).map(p -> p.getLong("employee.id")).collect(
                        Collectors.toList());
                    // CadmFormService builds the reason text from the employees of the passing
                    // bills; an empty result adds no parameter.
                    String reason = cadmFormService.setTerminationReasonParam(formPlugin, empIdList);
                    if(HRStringUtils.isNotEmpty(reason)){
                        confirmPage.setCustomParam("customReason", reason);
                    }
                }
            }
        }catch (Exception ex){
            logger.error(ex);
            throw new KDBizException(ex.getMessage());
        }

    }

    @Override
    protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate){
        String opKey = operate.getOperateKey();
        IListView listView = (IListView) operate.getView();
        String formId =  listView.getBillFormId();
        AppointOpExcelExportService excelExportService = new AppointOpExcelExportService();
        // The header columns are chosen by AppointOpExcelExportService from the operation key and
        // the bill form id.
        return excelExportService.createExcelHeadData(opKey, formId);
    }

    @Override
    protected List<Map<String, Object>> createExcelExportData(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin){

        NominateApplicationService nominateApplicationService = new NominateApplicationService();
        IListView listView = (IListView) formPlugin.getView();

        // Rows are taken from the list's current selection rather than from the operation result,
        // with keys normalized to Long through their string form.
        List<Long> pkIds = listView.getSelectedRows().stream().map(
            selectedRow -> Long.valueOf(selectedRow.getPrimaryKeyValue().toString())).collect(
            Collectors.toList());
        // Only the listed fields are loaded, so any property the export service reads from a bill
        // must appear in this list.
        DynamicObject[] appointBills = nominateApplicationService.queryNominateBillsByIds(
            "employee,billno,aposition,dposition,ajob,djob,appointstatus,nominatestatus,dismisstenure", pkIds);

        AppointOpExcelExportService excelExportService = new AppointOpExcelExportService();

        return excelExportService.createExcelExportData(operationResult, appointBills);
    }
}
