/*
 * The base of the batch operations on bills in a list (reject, withdraw, terminate, delete,
 * unsubmit, print). The first run of the operation is cancelled and pre-run with the isopcancel
 * marker "1" on the selected bills; the failing keys are cached Base64 under "failpkid", then one
 * hook runs: all pass, all fail (default: the validation messages), or some fail (default: a
 * confirmation page with the export sheet). A confirmed page runs the operation again with
 * isopcancel "0" on the passing bills; a finished operation refreshes the list.
 */
package kd.tdc.cadm.formplugin.web.formservice.batchopbase;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.tdcs.formplugin.web.batchconfirm.ConfirmPageUtil;

public abstract class BaseBatchOpBaseFormService {

    /** Validates the selected bills before the operation runs (first run only). */
    public void callValidatorBeforeDoOperation(BeforeDoOperationEventArgs args, String operateKey, AbstractFormPlugin formPlugin) {
        FormOperate operate = (FormOperate) args.getSource();
        if (!operateKey.equals(operate.getOperateKey())
            || HRStringUtils.isNotEmpty(operate.getOption().getVariableValue("isopcancel", null))) {
            return;
        }
        args.setCancel(true);
        IListView listView = (IListView) formPlugin.getView();
        OperateOption option = OperateOption.create();
        option.setVariableValue("isopcancel", "1");
        String formId = ((ListShowParameter) listView.getFormShowParameter()).getBillFormId();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        OperationResult result = OperationServiceHelper.executeOperate(operateKey, formId, selectedRows.getPrimaryKeyValues(), option);
        List<Object> failPkIds = result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getPkValue).distinct()
            .collect(Collectors.toList());
        listView.getPageCache().put("failpkid", SerializationUtils.serializeToBase64(failPkIds));
        if (failPkIds.isEmpty()) {
            if (!handleValidateResultForAllSuccess(result, operate, formPlugin)) {
                OperateOption runOption = OperateOption.create();
                runOption.setVariableValue("isopcancel", "0");
                listView.invokeOperation(operateKey, runOption);
            }
        } else if (failPkIds.size() == selectedRows.size()) {
            if (!handleValidateResultForAllFail(result, operate, formPlugin)) {
                showValidateErrorMessage(result, operate);
            }
        } else {
            handleValidateResultForSomeFail(result, operate, selectedRows.size(), failPkIds.size(), formPlugin);
        }
    }

    /** Every bill passed; true when the hook took over the run. */
    protected boolean handleValidateResultForAllSuccess(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin) {
        return false;
    }

    /** Every bill failed; true when the hook showed the result itself. */
    protected boolean handleValidateResultForAllFail(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin) {
        return false;
    }

    /** Some bills failed: by default a confirmation page with the export sheet (close action = operation key). */
    protected boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate, int allRowsSize,
                                                      int failSize, AbstractFormPlugin formPlugin) {
        FormShowParameter confirmPage = ConfirmPageUtil.getSigReasonConfirmPage(
            ResManager.loadKDString("共选中数据：{0}", "BaseBatchOpBaseFormService_0", "tdc-cadm-formplugin", allRowsSize),
            String.valueOf(allRowsSize - failSize),
            ResManager.loadKDString("符合条件，可操作的数据：", "BaseBatchOpBaseFormService_1", "tdc-cadm-formplugin"),
            String.valueOf(failSize),
            ResManager.loadKDString("不符合条件，将自动为您跳过的数据：", "BaseBatchOpBaseFormService_2", "tdc-cadm-formplugin"),
            ResManager.loadKDString("操作确认数据", "BaseBatchOpBaseFormService_3", "tdc-cadm-formplugin"),
            createExcelExportData(operationResult, operate, formPlugin), createExcelHeadData(operate), "", "");
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, operate.getOperateKey()));
        formPlugin.getView().showForm(confirmPage);
        return true;
    }

    protected void showValidateErrorMessage(OperationResult operationResult, FormOperate operate) {
        operate.getView().showOperationResult(operationResult);
    }

    protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate) {
        return new java.util.ArrayList<>();
    }

    protected List<Map<String, Object>> createExcelExportData(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin) {
        return new java.util.ArrayList<>();
    }

    /** The confirm box of the operation was answered Yes. */
    public void doOperationConfirmCallBack(AbstractFormPlugin formPlugin) {
    }

    /** The confirmation page closed: when confirmed, runs the operation on the passing bills. */
    @SuppressWarnings("unchecked")
    public void doOperationClosedCallBack(Object returnData, String opKey, AbstractFormPlugin formPlugin) {
        if (!(returnData instanceof Map) || !Boolean.TRUE.equals(((Map<String, Object>) returnData).get("iscofirm"))) {
            return;
        }
        IListView listView = (IListView) formPlugin.getView();
        String failPkIdString = listView.getPageCache().get("failpkid");
        if (HRStringUtils.isNotEmpty(failPkIdString)) {
            List<Object> failPkIds = SerializationUtils.deSerializeFromBase64(failPkIdString);
            listView.getSelectedRows().removeAll(failPkIds.stream().map(ListSelectedRow::new).collect(Collectors.toList()));
            listView.getPageCache().remove("failpkid");
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("isopcancel", "0");
        listView.invokeOperation(opKey, option);
    }

    /** After the real run (not the pre-run) the list is refreshed, or the bill reloaded. */
    public void refreshAfterDoOperation(AfterDoOperationEventArgs args, AbstractFormPlugin formPlugin) {
        FormOperate operate = (FormOperate) args.getSource();
        if ("1".equals(operate.getOption().getVariableValue("isopcancel", "")) || args.getOperationResult() == null
            || !args.getOperationResult().isSuccess()) {
            return;
        }
        IFormView view = formPlugin.getView();
        if (view instanceof IListView && view.getFormShowParameter() instanceof ListShowParameter) {
            ((IListView) view).refresh();
        } else {
            view.invokeOperation("refresh");
        }
    }
}
