/*
 * Supplies the delete-specific steps of the batch-operation flow defined in
 * BaseBatchOpBaseFormService. When only some selected list rows pass validation, it opens a
 * confirmation page. The page shows how many rows will be deleted and how many skipped, offers an
 * Excel download of the selection, and warns that the delete cannot be undone. Both the Excel
 * headers and the rows are built by AppointOpExcelExportService. The rows come from nominate bills
 * reloaded by the list's selected primary keys.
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
import kd.tdc.cadm.bussiness.application.service.NominateApplicationService;
import kd.tdc.cadm.formplugin.web.formservice.batchopbase.BaseBatchOpBaseFormService;
import kd.tdc.tdcs.formplugin.web.batchconfirm.ConfirmPageUtil;

/**
 * 批量删除公共服务
 * 
 */
public class AppointBatchDeleteFormService extends BaseBatchOpBaseFormService
{

    /**
     * Opens the confirmation page and always returns true. Closing the page calls back into
     * formPlugin under the action id "listdelete".
     */
    @Override
    protected boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate,
        int allRowsSize, int failSize, AbstractFormPlugin formPlugin)
    {
        IListView listView = (IListView)formPlugin.getView();
        // The {0} placeholder in the template is filled with allRowsSize.
        String allNumLbl = ResManager.loadKDString("共选中数据：{0}", "AppointBatchDeleteFormService_0", "tdc-cadm-formplugin",
            allRowsSize);
        // The passing count is the selected count minus the failures. For example, 10 selected and
        // 3 failed gives "7".
        String fitNumLbl = String.valueOf(allRowsSize - failSize);
        String fitLbl = ResManager.loadKDString("符合条件，可操作删除的数据：", "AppointBatchDeleteFormService_1", "tdc-cadm-formplugin");
        String noFitNumLbl = String.valueOf(failSize);
        String noFitLbl =
            ResManager.loadKDString("不符合条件，将自动为您跳过的数据：", "AppointBatchDeleteFormService_2", "tdc-cadm-formplugin");
        // Excel名
        String excelName = ResManager.loadKDString("删除操作确认数据", "AppointBatchDeleteFormService_3", "tdc-cadm-formplugin");
        String finalLbl =
            ResManager.loadKDString("操作成功后，已选中的数据将被删除且不可撤回，确认继续？", "AppointBatchDeleteFormService_4", "tdc-cadm-formplugin");
        List<HRExportHeadObject> headDataList = createExcelHeadData(operate);
        List<Map<String, Object>> exportDataList = createExcelExportData(operationResult, operate, formPlugin);
        FormShowParameter confirmPage = ConfirmPageUtil.getBatchConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl,
            noFitLbl, finalLbl, excelName, exportDataList, headDataList);
        // "listdelete" is the action id formPlugin receives when the page closes, so its
        // close-callback handling must match this exact string.
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, "listdelete"));
        confirmPage.setCaption(ResManager.loadKDString("操作确认", "AppointBatchDeleteFormService_5", "tdc-cadm-formplugin"));
        listView.showForm(confirmPage);
        return true;
    }

    @Override
    protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate)
    {
        // Headers depend on both the operation key and the list's bill form id, so one exporter
        // can serve several lists and operations.
        String opKey = operate.getOperateKey();
        IListView listView = (IListView)operate.getView();
        String formId = listView.getBillFormId();
        AppointOpExcelExportService excelExportService = new AppointOpExcelExportService();
        return excelExportService.createExcelHeadData(opKey, formId);
    }

    @Override
    protected List<Map<String, Object>> createExcelExportData(OperationResult operationResult, FormOperate operate,
        AbstractFormPlugin formPlugin)
    {
        NominateApplicationService nominateApplicationService = new NominateApplicationService();
        IListView listView = (IListView)formPlugin.getView();
        // Collects keys for every selected row, passing and failing alike. Keys are turned into
        // text and parsed as Long, so a non-numeric key throws NumberFormatException.
        List<Long> pkIds =
            listView.getSelectedRows().stream().map(selectedRow -> Long.valueOf(selectedRow.getPrimaryKeyValue().toString()))
                .collect(Collectors.toList());
        // Loads the selected bills with only the listed properties. These, together with
        // operationResult, are all the exporter receives to build the rows.
        DynamicObject[] appointBills = nominateApplicationService.queryNominateBillsByIds(
            "employee,billno,aposition,dposition,appointstatus,nominatestatus,ajob,djob,dismisstenure", pkIds);
        AppointOpExcelExportService excelExportService = new AppointOpExcelExportService();
        return excelExportService.createExcelExportData(operationResult, appointBills);
    }
}
