/*
 * Handles batch deletion of brew bills when only part of the selection fails validation, by
 * showing a confirmation page with counts and an exportable list. The list covers every selected
 * bill with its validation outcome. Both headers and rows come from BrewOpExcelExportService, with
 * the rows built from bills re-read by the selected primary keys.
 */
package kd.tdc.cadm.formplugin.web.formservice;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.tdc.cadm.bussiness.application.service.BrewBillApplicationService;
import kd.tdc.cadm.formplugin.web.formservice.batchopbase.BaseBatchOpBaseFormService;
import kd.tdc.tdcs.formplugin.web.batchconfirm.ConfirmPageUtil;

public class BrewBatchDeleteFormService extends BaseBatchOpBaseFormService {

    /**
     * Shows the generic batch confirmation page with operable and skipped counts, e.g. 10 selected
     * and 3 failing gives 7 and 3, and always returns true to report the case as handled; the
     * close callback is keyed by the operation key, so the plugin can match the page to the
     * operation that raised it.
     */
    @Override
    protected boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate, int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
        String allNumLbl = ResManager.loadKDString("共选中数据：{0}", "BrewBatchDeleteFormService_0", "tdc-cadm-formplugin", new Object[]{allRowsSize});
        String fitNumLbl = String.valueOf(allRowsSize - failSize);
        String fitLbl = ResManager.loadKDString("符合条件，可操作删除的数据：", "BrewBatchDeleteFormService_1", "tdc-cadm-formplugin", new Object[0]);
        String noFitNumLbl = String.valueOf(failSize);
        String noFitLbl = ResManager.loadKDString("不符合条件，将自动为您跳过的数据：", "BrewBatchDeleteFormService_2", "tdc-cadm-formplugin", new Object[0]);
        String excelName = ResManager.loadKDString("删除操作确认数据", "BrewBatchDeleteFormService_3", "tdc-cadm-formplugin", new Object[0]);
        String finalLbl = ResManager.loadKDString("操作成功后，已选中的数据将被删除且不可撤回，确认继续？", "BrewBatchDeleteFormService_4", "tdc-cadm-formplugin", new Object[0]);

        List<HRExportHeadObject> headDataList = createExcelHeadData(operate);
        List<Map<String, Object>> exportDataList = createExcelExportData(operationResult, operate, formPlugin);

        FormShowParameter confirmPage = ConfirmPageUtil.getBatchConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl,
                noFitLbl, finalLbl, excelName, exportDataList, headDataList);
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, operate.getOperateKey()));
        confirmPage.setCaption(ResManager.loadKDString("操作确认", "BrewBatchDeleteFormService_5", "tdc-cadm-formplugin", new Object[0]));
        formPlugin.getView().showForm(confirmPage);
        return true;
    }

    @Override
    protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate) {
        // The headers depend on the operation key passed to the export service.
        BrewOpExcelExportService excelExportService = new BrewOpExcelExportService();
        return excelExportService.createExcelHeadData(operate.getOperateKey());
    }

    @Override
    protected List<Map<String, Object>> createExcelExportData(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin) {
        final BrewBillApplicationService brewBillApplicationService = new BrewBillApplicationService();
        final IListView listView = (IListView) formPlugin.getView();
        // Every selected row is exported, not just the failing ones, and each primary key is
        // parsed as Long from its string form.
        final List<Long> pkIds = listView.getSelectedRows().stream().map(selectedRow -> Long.valueOf(selectedRow.getPrimaryKeyValue().toString())).collect(Collectors.toList());
        // Only the listed fields are loaded, and the export service builds its rows from them
        // together with the operation result.
        final DynamicObject[] brewBills = brewBillApplicationService.getBrewBillByIds("id,billno,brewstatus,brewposition,brewjob,withdrawreason", pkIds);
        BrewOpExcelExportService excelExportService = new BrewOpExcelExportService();
        return excelExportService.createExcelExportData(operationResult, brewBills);
    }

}
