/*
 * Runs the batch revocation of brew bills from a list view by overriding hooks of
 * BaseBatchOpBaseFormService. When every selected row passes validation, a modal form for the
 * revocation reason opens directly. When some rows fail, a confirmation page opens instead,
 * showing counts, an Excel export of the results and a reason field. Both pages close under the
 * callback key "revocation". doOperationClosedCallBack then reads the reason, drops the failed
 * rows cached under "failpkid", and invokes the "revocation" operation with the reason as an
 * option variable.
 */
package kd.tdc.cadm.formplugin.web.formservice;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.application.service.BrewBillApplicationService;
import kd.tdc.cadm.formplugin.web.formservice.batchopbase.BaseBatchOpBaseFormService;
import kd.tdc.tdcs.formplugin.web.batchconfirm.ConfirmPageUtil;

/**
 * 酝酿动议单批量操作：撤销
 */
public class BrewBatchUnSubmitFormService extends BaseBatchOpBaseFormService {

    @Override
    protected boolean handleValidateResultForAllSuccess(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin) {

        // No row failed, so the counts page is skipped and the user goes straight to entering a
        // reason.
        this.showRevocationForm(formPlugin);
        return true;
    }

    @Override
    protected boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate, int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
        IListView listView = (IListView) formPlugin.getView();

        // Worked example: with 10 selected rows and 3 failures, the page reads a total of 10, with
        // 7 rows that can be revoked and 3 rows to be skipped.
        String allNumLbl = ResManager.loadKDString("共选中数据：{0}", "BrewBatchUnSubmitFormService_0", "tdc-cadm-formplugin", allRowsSize);
        String fitNumLbl = String.valueOf(allRowsSize - failSize);
        String fitLbl = ResManager.loadKDString("符合条件，可操作撤销的数据：", "BrewBatchUnSubmitFormService_1", "tdc-cadm-formplugin");
        String noFitNumLbl = String.valueOf(failSize);
        String noFitLbl = ResManager.loadKDString("不符合条件，将自动为您跳过的数据：", "BrewBatchUnSubmitFormService_2", "tdc-cadm-formplugin");
        String excelName = ResManager.loadKDString("撤销操作确认数据",  "BrewBatchUnSubmitFormService_3", "tdc-cadm-formplugin");
        String reasonName = ResManager.loadKDString("撤销原因", "BrewBatchUnSubmitFormService_4", "tdc-cadm-formplugin");

        String finalLbl = ResManager.loadKDString("撤销成功后，酝酿动议单将回退至酝酿中状态，确定请填写以下信息：",  "BrewBatchUnSubmitFormService_5", "tdc-cadm-formplugin");

        List<HRExportHeadObject> headDataList = this.createExcelHeadData(operate);
        List<Map<String, Object>> exportDataList = this.createExcelExportData(operationResult, operate, formPlugin);

        // The page gets the labels, the exported rows and the header columns. Its close callback
        // uses the same "revocation" key as showRevocationForm, so both pages end in one
        // closed-callback path.
        FormShowParameter confirmPage = ConfirmPageUtil.getSigReasonConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl, noFitLbl, excelName, exportDataList, headDataList, reasonName, finalLbl);
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, "revocation"));
        confirmPage.setCaption(ResManager.loadKDString("操作确认",  "BrewBatchUnSubmitFormService_6", "tdc-cadm-formplugin"));
        listView.showForm(confirmPage);
        return true;
    }

    @Override
    protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate) {
        BrewOpExcelExportService excelExportService = new BrewOpExcelExportService();
        // The header columns are chosen by the operation key passed to the exporter.
        return excelExportService.createExcelHeadData(operate.getOperateKey());
    }

    @Override
    protected List<Map<String, Object>> createExcelExportData(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin) {
        BrewBillApplicationService brewBillApplicationService = new BrewBillApplicationService();
        // 获取到所有的pkId
        IListView listView = (IListView) formPlugin.getView();
        // Every selected row is loaded, not only the failed ones. Each primary key is turned into
        // a Long through its string form, so keys must be numeric.
        List<Long> pkIds = listView.getSelectedRows().stream()
                .map(selectedRow -> Long.valueOf(selectedRow.getPrimaryKeyValue().toString()))
                .collect(Collectors.toList());
        // Only these fields are read. The exporter pairs the loaded bills with the validation
        // result to build the rows.
        DynamicObject[] brewBills = brewBillApplicationService.getBrewBillByIds("id,billno,brewstatus,brewposition,withdrawreason,brewjob", pkIds);
        BrewOpExcelExportService excelExportService = new BrewOpExcelExportService();

        return excelExportService.createExcelExportData(operationResult, brewBills);
    }

    @Override
    public void doOperationConfirmCallBack(AbstractFormPlugin formPlugin) {
        // Confirming opens the same reason form that the all-success path uses.
        this.showRevocationForm(formPlugin);
    }

    @Override
    public void doOperationClosedCallBack(Object returnData, String opKey, AbstractFormPlugin formPlugin) {
        // Two return shapes are accepted. A String is taken as the reason itself. Otherwise the
        // value must be a map whose "iscofirm" flag is true, and the reason comes from "details",
        // defaulting to empty.
        String revokeReason = "";
        if (returnData instanceof String) {
            revokeReason = returnData.toString();
        } else {
            Map<String, Object> returnMap = (Map<String, Object>) returnData;
            // When the user did not confirm, nothing is invoked and any cached failed keys stay in
            // the page cache.
            if (!(Boolean)returnMap.get("iscofirm")) {return;}
            revokeReason = HRObjectUtils.isEmpty(returnMap.get("details"))
                    ? "" : returnMap.get("details").toString();
        }
        // 获取到不符合条件的数据并排除掉
        IListView listView = (IListView) formPlugin.getView();

        // Failed primary keys are stored Base64-serialized under "failpkid". They are wrapped as
        // ListSelectedRow and removed from the selected-row collection. The cache entry is then
        // removed so a later run does not reuse stale keys.
        String failPkIdString = listView.getPageCache().get("failpkid");
        if (!HRStringUtils.isEmpty(failPkIdString)) {
            List<Object> failPkIds = (List<Object>) SerializationUtils.deSerializeFromBase64(failPkIdString);
            List<ListSelectedRow> failRows = failPkIds.stream().map(ListSelectedRow::new).collect(Collectors.toList());
            ListSelectedRowCollection selectedRows = listView.getSelectedRows();
            selectedRows.removeAll(failRows);
            listView.getPageCache().remove("failpkid");
        }
        // The reason travels to the operation as the "withdrawreason" variable. "isopcancel" is
        // passed as the string "0".
        OperateOption option = OperateOption.create();
        option.setVariableValue("withdrawreason", revokeReason);
        option.setVariableValue("isopcancel", "0");
        listView.invokeOperation("revocation", option);
    }

    /**
     * 弹出“撤销”弹框，由用户填写撤销原因
     */
    private void showRevocationForm(AbstractFormPlugin formPlugin) {
        FormShowParameter formShowParameter = new FormShowParameter();
        // Opens "cadm_unsubmitbrew" as a modal dialog.
        formShowParameter.setFormId("cadm_unsubmitbrew");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Shares the "revocation" callback key with the confirmation page, so both close through
        // the same handler.
        formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, "revocation"));
        formPlugin.getView().showForm(formShowParameter);
    }
}
