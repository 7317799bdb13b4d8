/*
 * The two-step batch operation of a list: the user's operation is held back and first run as a
 * validation only (option isopcancel "1") on the selected rows. Then, by how many rows failed, a
 * hook decides what to show: every row passed, every row failed (the validation messages by
 * default) or some failed (the failing keys are cached Base64 under "failpkid"). The operation is
 * then run for real (isopcancel "0") from the subclass's callbacks, on the rows that passed, and the
 * list refreshes after it. Subclasses supply the hooks and the rows of the export sheet.
 */
package kd.tdc.cadm.formplugin.web.formservice.batchopbase;

import java.util.ArrayList;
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
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Keeps no fields of its own. The validation pass and the later confirm callback share only the
 * list page cache entry under CACHE_FAIL_PK_ID, so callValidatorBeforeDoOperation must run before
 * doOperationClosedCallBack if failing rows are to be dropped.
 */
public abstract class BaseBatchOpBaseFormService {

    /**
     * 校验失败的主键缓存
     */
    protected static final String CACHE_FAIL_PK_ID = "failpkid";

    /**
     * 操作前校验：首次执行（isopcancel 为空）时取消操作，先以校验模式执行，再按结果处理
     */
    public void callValidatorBeforeDoOperation(BeforeDoOperationEventArgs args, String operateKey, AbstractFormPlugin formPlugin) {
        // The source is cast to FormOperate. Comparing operateKey lets one plugin send several
        // operations through here while this call acts only on the one it names.
        FormOperate operate = (FormOperate) args.getSource();
        if (!operateKey.equals(operate.getOperateKey())) {
            return;
        }
        // The real run started by this class carries isopcancel "0" through invokeOperation.
        // Returning on any non-empty value lets that run go through instead of being cancelled and
        // validated again without end.
        String isOpCancel = operate.getOption().getVariableValue("isopcancel", null);
        if (!HRStringUtils.isEmpty(isOpCancel)) {
            return;
        }
        // The user's own run is cancelled here in every case; any real run is started later with
        // isopcancel "0".
        args.setCancel(true);
        IListView listView = (IListView) formPlugin.getView();
        OperateOption option = OperateOption.create();
        option.setVariableValue("isopcancel", "1");
        // Validates all selected primary keys in one call on the list's bill form. Each error or
        // validation info in the result names its row's key, and handleValidateResult counts those
        // keys.
        OperationResult preOpResult = OperationServiceHelper.executeOperate(operateKey, listView.getBillFormId(),
            listView.getSelectedRows().getPrimaryKeyValues(), option);
        handleValidateResult(preOpResult, operate, formPlugin);
    }

    /**
     * 单张单据操作前校验：首次执行（isopcancel 为空）时取消操作，以校验模式在当前单据上执行；通过则执行 onPass，否则展示校验信息
     */
    protected void callSingleBillValidator(BeforeDoOperationEventArgs args, AbstractFormPlugin formPlugin, Runnable onPass) {
        FormOperate operate = (FormOperate) args.getSource();
        if (HRStringUtils.isNotEmpty(operate.getOption().getVariableValue("isopcancel", null))) {
            return;
        }
        args.setCancel(true);
        IFormView view = formPlugin.getView();
        OperateOption option = OperateOption.create();
        option.setVariableValue("isopcancel", "1");
        OperationResult preOpResult = OperationServiceHelper.executeOperate(operate.getOperateKey(),
            view.getFormShowParameter().getFormId(), new Object[]{view.getModel().getDataEntity().getPkValue()}, option);
        if (preOpResult.getAllErrorOrValidateInfo().isEmpty()) {
            onPass.run();
        } else {
            view.showOperationResult(preOpResult);
        }
    }

    /**
     * Compares the number of distinct failing keys with the selection size to pick one of three
     * cases. Each case offers its hook first and falls back to its default only when the hook
     * returns false.
     */
    private void handleValidateResult(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin) {
        IListView listView = (IListView) formPlugin.getView();
        // Drops a key left by an earlier validation, so a later confirm never removes rows using a
        // stale result; only the some-fail case writes the key back.
        listView.getPageCache().remove(CACHE_FAIL_PK_ID);
        // distinct() counts a row once even when several validators reported it; for example,
        // three messages on keys 1, 1 and 4 give failSize 2.
        List<Object> failPkIds = operationResult.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getPkValue)
            .distinct().collect(Collectors.toList());
        int allRowsSize = listView.getSelectedRows().size();
        int failSize = failPkIds.size();
        // All-pass default: start the real run at once with isopcancel "0".
        if (failSize == 0) {
            if (!handleValidateResultForAllSuccess(operationResult, operate, formPlugin)) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("isopcancel", "0");
                listView.invokeOperation(operate.getOperateKey(), option);
            }
            return;
        }
        // Uses >= rather than ==, so a failure count that reaches or exceeds the selection size is
        // handled as all failing; for example, 2 failing keys with 2 rows selected.
        if (failSize >= allRowsSize) {
            if (!handleValidateResultForAllFail(operationResult, operate, formPlugin)) {
                showValidateErrorMessage(operationResult, operate);
            }
            return;
        }
        // Example: with 5 rows selected and 2 failing, the two keys are wrapped in a new ArrayList
        // and stored as Base64, ready for doOperationClosedCallBack to take out of the selection.
        listView.getPageCache().put(CACHE_FAIL_PK_ID, SerializationUtils.serializeToBase64(new ArrayList<>(failPkIds)));
        // The hook receives both counts, here 5 and 2. With the default false only the messages
        // appear, and the 3 passing rows run only when a confirm callback starts them.
        if (!handleValidateResultForSomeFail(operationResult, operate, allRowsSize, failSize, formPlugin)) {
            showValidateErrorMessage(operationResult, operate);
        }
    }

    /**
     * 全部校验通过：返回 true 表示已自行处理，否则直接执行操作
     */
    protected boolean handleValidateResultForAllSuccess(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin) {
        return false;
    }

    /**
     * 全部校验失败：返回 true 表示已自行处理，否则展示校验信息
     */
    protected boolean handleValidateResultForAllFail(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin) {
        return false;
    }

    /**
     * 部分校验失败：返回 true 表示已自行处理，否则展示校验信息
     */
    protected boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate, int allRowsSize,
                                                      int failSize, AbstractFormPlugin formPlugin) {
        return false;
    }

    /**
     * 展示校验信息
     */
    protected void showValidateErrorMessage(OperationResult operationResult, FormOperate operate) {
        operate.getView().showOperationResult(operationResult);
    }

    /**
     * 确认页导出表头
     */
    protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate) {
        return new ArrayList<>(10);
    }

    /**
     * 确认页导出数据
     */
    protected List<Map<String, Object>> createExcelExportData(OperationResult operationResult, FormOperate operate,
                                                            AbstractFormPlugin formPlugin) {
        return new ArrayList<>(10);
    }

    /**
     * 确认框确认后的处理
     */
    public void doOperationConfirmCallBack(AbstractFormPlugin formPlugin) {
    }

    /**
     * 确认页关闭回调：确认后剔除校验失败的行，再正式执行操作
     */
    @SuppressWarnings("unchecked")
    public void doOperationClosedCallBack(Object returnData, String opKey, AbstractFormPlugin formPlugin) {
        // Expects a Map from the closing confirm page; anything else fails the cast.
        Map<String, Object> returnMap = (Map<String, Object>) returnData;
        // Boolean.TRUE.equals counts a missing key, null, false or a non-Boolean value as not
        // confirmed. The key is read as spelt: iscofirm.
        if (!Boolean.TRUE.equals(returnMap.get("iscofirm"))) {
            return;
        }
        IListView listView = (IListView) formPlugin.getView();
        String failPkIdString = listView.getPageCache().get(CACHE_FAIL_PK_ID);
        // With no cached keys the whole current selection goes to the real run.
        if (!HRStringUtils.isEmpty(failPkIdString)) {
            List<Object> failPkIds = SerializationUtils.deSerializeFromBase64(failPkIdString);
            ListSelectedRowCollection selectedRows = listView.getSelectedRows();
            // Each cached key is wrapped in a ListSelectedRow so removeAll can take it out of the
            // selection; for example, selection 1, 2 with key 2 cached leaves 1.
            selectedRows.removeAll(failPkIds.stream().map(ListSelectedRow::new).collect(Collectors.toList()));
            // Removed once used, so a confirm on a later selection cannot apply these keys again.
            listView.getPageCache().remove(CACHE_FAIL_PK_ID);
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("isopcancel", "0");
        // isopcancel "0" lets this run pass callValidatorBeforeDoOperation without being
        // cancelled.
        listView.invokeOperation(opKey, option);
    }

    /**
     * 操作完成后：成功则刷新列表（单据页刷新页面），失败则展示结果
     */
    public void refreshAfterDoOperation(AfterDoOperationEventArgs args, AbstractFormPlugin formPlugin) {
        OperationResult result = args.getOperationResult();
        // A null result falls through to the refresh just like a successful one; only a result
        // that reports failure is shown, and then no refresh happens.
        if (result != null && !result.isSuccess()) {
            formPlugin.getView().showOperationResult(result);
            return;
        }
        // A list view with a bill form id refreshes itself. Any other view, such as a bill page,
        // goes through its refresh operation instead.
        if (formPlugin.getView() instanceof IListView && ((IListView) formPlugin.getView()).getBillFormId() != null) {
            ((IListView) formPlugin.getView()).refresh();
        } else {
            formPlugin.getView().invokeOperation("refresh");
        }
    }
}
