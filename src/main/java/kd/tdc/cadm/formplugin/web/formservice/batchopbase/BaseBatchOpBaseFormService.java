/*
 * Base of the batch operations on list rows (reject, terminate, unsubmit, delete, ...). On the
 * user's click (isopcancel empty) it cancels the operation, pre-runs it with isopcancel "1" on the
 * selected rows, caches the failing pks Base64 under "failpkid" and hands the result to the hooks:
 * all pass, all fail, some fail. A hook that returns false leaves the default: all pass runs the
 * operation at once, the failures are shown. The confirm page's close (iscofirm) drops the failing
 * rows and runs the operation again with isopcancel "0"; a successful run refreshes the list.
 */
package kd.tdc.cadm.formplugin.web.formservice.batchopbase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRStringUtils;

public abstract class BaseBatchOpBaseFormService {

    protected static final String IS_OP_CANCEL = "isopcancel";
    protected static final String FAIL_PK_ID = "failpkid";

    /**
     * 列表批量操作前校验
     */
    public void callValidatorBeforeDoOperation(BeforeDoOperationEventArgs args, String operateKey,
                                               AbstractFormPlugin formPlugin) {
        FormOperate operate = (FormOperate) args.getSource();
        if (!operateKey.equals(operate.getOperateKey())
            || HRStringUtils.isNotEmpty(operate.getOption().getVariableValue(IS_OP_CANCEL, null))) {
            return;
        }
        args.setCancel(true);
        IListView listView = (IListView) formPlugin.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        OperateOption option = OperateOption.create();
        option.setVariableValue(IS_OP_CANCEL, "1");
        OperationResult result = OperationServiceHelper.executeOperate(operateKey, listView.getBillFormId(),
            selectedRows.getPrimaryKeyValues(), option);
        List<Object> failPkIds = result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getPkValue).distinct()
            .collect(Collectors.toList());
        listView.getPageCache().remove(FAIL_PK_ID);
        if (failPkIds.isEmpty()) {
            if (!handleValidateResultForAllSuccess(result, operate, formPlugin)) {
                invokeAgain(listView, operateKey);
            }
            return;
        }
        if (failPkIds.size() >= selectedRows.size()) {
            if (!handleValidateResultForAllFail(result, operate, formPlugin)) {
                showValidateErrorMessage(result, operate);
            }
            return;
        }
        listView.getPageCache().put(FAIL_PK_ID, SerializationUtils.serializeToBase64(new ArrayList<>(failPkIds)));
        if (!handleValidateResultForSomeFail(result, operate, selectedRows.size(), failPkIds.size(), formPlugin)) {
            showValidateErrorMessage(result, operate);
        }
    }

    protected boolean handleValidateResultForAllSuccess(OperationResult operationResult, FormOperate operate,
                                                        AbstractFormPlugin formPlugin) {
        return false;
    }

    protected boolean handleValidateResultForAllFail(OperationResult operationResult, FormOperate operate,
                                                     AbstractFormPlugin formPlugin) {
        return false;
    }

    protected boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate,
                                                      int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
        return false;
    }

    protected void showValidateErrorMessage(OperationResult operationResult, FormOperate operate) {
        operate.getView().showOperationResult(operationResult);
    }

    protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate) {
        return Collections.emptyList();
    }

    protected List<Map<String, Object>> createExcelExportData(OperationResult operationResult, FormOperate operate,
                                                              AbstractFormPlugin formPlugin) {
        return Collections.emptyList();
    }

    /**
     * 确认框回调
     */
    public void doOperationConfirmCallBack(AbstractFormPlugin formPlugin) {
    }

    /**
     * 确认页关闭回调：确认后排除校验失败的行再执行操作
     */
    @SuppressWarnings("unchecked")
    public void doOperationClosedCallBack(Object returnData, String opKey, AbstractFormPlugin formPlugin) {
        if (!(returnData instanceof Map) || !Boolean.TRUE.equals(((Map<String, Object>) returnData).get("iscofirm"))) {
            return;
        }
        IListView listView = (IListView) formPlugin.getView();
        String failPkIdString = listView.getPageCache().get(FAIL_PK_ID);
        if (HRStringUtils.isNotEmpty(failPkIdString)) {
            List<Object> failPkIds = SerializationUtils.deSerializeFromBase64(failPkIdString);
            List<ListSelectedRow> failRows = failPkIds.stream().map(ListSelectedRow::new).collect(Collectors.toList());
            listView.getSelectedRows().removeAll(failRows);
            listView.getPageCache().remove(FAIL_PK_ID);
        }
        invokeAgain(listView, opKey);
    }

    private static void invokeAgain(IListView listView, String opKey) {
        OperateOption option = OperateOption.create();
        option.setVariableValue(IS_OP_CANCEL, "0");
        listView.invokeOperation(opKey, option);
    }

    /**
     * 操作成功后刷新列表
     */
    public void refreshAfterDoOperation(AfterDoOperationEventArgs args, AbstractFormPlugin formPlugin) {
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            ((IListView) formPlugin.getView()).refresh();
        }
    }
}
