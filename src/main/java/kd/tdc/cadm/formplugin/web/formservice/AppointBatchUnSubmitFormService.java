/*
 * Runs unsubmit on appointment and dismissal bills, from a bill page or a list. On the bill the
 * first click is cancelled and the operation pre-run on the bill: a pass asks the user to confirm,
 * a failure shows the messages. On the list the inherited batch validation runs: all pass asks to
 * confirm, some fail opens the confirm page with counts and an export sheet. Confirming runs
 * unsubmit with isopcancel "0" (on the list, on the passing rows only). There is no reason dialog.
 */
package kd.tdc.cadm.formplugin.web.formservice;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.tdc.cadm.bussiness.application.service.NominateApplicationService;
import kd.tdc.cadm.formplugin.web.formservice.batchopbase.BaseBatchOpBaseFormService;
import kd.tdc.tdcs.formplugin.web.batchconfirm.ConfirmPageUtil;

/**
 * 任免单批量操作：撤销（反提交）
 */
public class AppointBatchUnSubmitFormService extends BaseBatchOpBaseFormService {

    /**
     * Serves both as the operation key run after confirmation and as the callback id of the yes/no
     * box and of the confirm page, so both routes end in doOperationConfirmCallBack.
     */
    private static final String UNSUBMIT = "unsubmit";

    /**
     * 单张单据撤销时操作校验
     */
    public void callSingleBillValidatorBeforeDoOp(BeforeDoOperationEventArgs args, AbstractFormPlugin formPlugin) {
        // showUnSubmitConfirm is handed over as the success action, so the yes/no box appears only
        // after the page's bill passes the pre-run validation.
        callSingleBillValidator(args, formPlugin, () -> showUnSubmitConfirm(formPlugin));
    }

    @Override
    protected boolean handleValidateResultForAllSuccess(OperationResult operationResult, FormOperate operate,
                                                        AbstractFormPlugin formPlugin) {
        // The list path where every selected row passed reuses the same yes/no box as the
        // single-bill path; the real unsubmit runs only from the box's callback.
        showUnSubmitConfirm(formPlugin);
        return true;
    }

    @Override
    protected boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate,
                                                      int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
        // allRowsSize fills the {0} placeholder; the fit and skip counts go to the page
        // separately, e.g. 5 selected with 2 failing shows 5 in total, "3" fit and "2" skipped.
        String allNumLbl = ResManager.loadKDString("共选中数据：{0}", "AppointBatchUnSubmitFormService_0",
            "tdc-cadm-formplugin", allRowsSize);
        String fitLbl = ResManager.loadKDString("符合条件，可操作撤销的数据：", "AppointBatchUnSubmitFormService_1",
            "tdc-cadm-formplugin");
        String noFitLbl = ResManager.loadKDString("不符合条件，将自动为您跳过的数据：", "AppointBatchUnSubmitFormService_2",
            "tdc-cadm-formplugin");
        String excelName = ResManager.loadKDString("撤销操作确认数据", "AppointBatchUnSubmitFormService_3",
            "tdc-cadm-formplugin");
        String finalLbl = ResManager.loadKDString("撤销后，单据将退回待提交状态，确认继续？", "AppointBatchUnSubmitFormService_4",
            "tdc-cadm-formplugin");
        // The sheet is built from the full selection and the operation result, so failing rows
        // appear in it with their reasons next to the passing ones.
        FormShowParameter confirmPage = ConfirmPageUtil.getBatchConfirmPage(allNumLbl,
            String.valueOf(allRowsSize - failSize), fitLbl, String.valueOf(failSize), noFitLbl, finalLbl, excelName,
            createExcelExportData(operationResult, operate, formPlugin), createExcelHeadData(operate));
        // Closing the confirm page calls back under the unsubmit id, which leads to the same
        // confirmed run as the yes/no box.
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, UNSUBMIT));
        confirmPage.setCaption(ResManager.loadKDString("操作确认", "AppointBatchUnSubmitFormService_5",
            "tdc-cadm-formplugin"));
        formPlugin.getView().showForm(confirmPage);
        return true;
    }

    @Override
    protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate) {
        // The columns depend on the operate key and on the bill form of the list, so the view is
        // expected to be a list here.
        return new AppointOpExcelExportService().createExcelHeadData(operate.getOperateKey(),
            ((IListView) operate.getView()).getBillFormId());
    }

    @Override
    protected List<Map<String, Object>> createExcelExportData(OperationResult operationResult, FormOperate operate,
                                                              AbstractFormPlugin formPlugin) {
        // Every selected row is exported, whether it passed or failed; primary keys are read
        // through toString and parsed as Long.
        List<Long> pkIds = ((IListView) formPlugin.getView()).getSelectedRows().stream()
            .map(row -> Long.valueOf(row.getPrimaryKeyValue().toString())).collect(Collectors.toList());
        // Only the fields the export service reads are loaded, including both nominate and appoint
        // statuses and the dismissed tenure.
        DynamicObject[] appointBills = new NominateApplicationService().queryNominateBillsByIds(
            "employee,billno,aposition,dposition,ajob,djob,appointstatus,nominatestatus,dismisstenure", pkIds);
        return new AppointOpExcelExportService().createExcelExportData(operationResult, appointBills);
    }

    @Override
    public void doOperationConfirmCallBack(AbstractFormPlugin formPlugin) {
        OperateOption option = OperateOption.create();
        // isopcancel "0" marks this invocation as the confirmed run rather than the validation
        // pre-run, so it goes through instead of being cancelled again.
        option.setVariableValue("isopcancel", "0");
        formPlugin.getView().invokeOperation(UNSUBMIT, option);
    }

    /**
     * Shared by the single-bill pass and the list all-pass cases; answering yes calls back under
     * the unsubmit id.
     */
    private void showUnSubmitConfirm(AbstractFormPlugin formPlugin) {
        formPlugin.getView().showConfirm(ResManager.loadKDString("撤销后，单据将退回待提交状态，确认撤销？",
                "AppointBatchUnSubmitFormService_6", "tdc-cadm-formplugin"), MessageBoxOptions.YesNo,
            new ConfirmCallBackListener(UNSUBMIT, formPlugin));
    }
}
