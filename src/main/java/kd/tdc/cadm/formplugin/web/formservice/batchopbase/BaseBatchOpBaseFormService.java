/*
 * Base of the batch operations of the cadre lists. The first click of the operation is cancelled
 * and the operation is pre-run with isopcancel "1" (validation only) on the selected rows; the
 * failing keys are cached Base64 under "failpkid" and the outcome is handed to a hook: all pass,
 * all fail or some fail. A confirmed run carries isopcancel "0" and is let through.
 */
package kd.tdc.cadm.formplugin.web.formservice.batchopbase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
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

    /** 校验不通过的单据主键缓存标识 */
    protected static final String CACHE_FAILPKID = "failpkid";

    /** 操作参数：为空时先校验，"1"只校验，"0"确认执行 */
    protected static final String OPTION_ISOPCANCEL = "isopcancel";

    /**
     * 操作执行前校验：首次执行时取消操作，按选中行预执行校验后分情况处理
     */
    public void callValidatorBeforeDoOperation(BeforeDoOperationEventArgs args, String operateKey,
        AbstractFormPlugin formPlugin) {
        FormOperate operate = (FormOperate) args.getSource();
        if (!HRStringUtils.equals(operateKey, operate.getOperateKey())) {
            return;
        }
        OperateOption option = operate.getOption();
        if (option != null && HRStringUtils.isNotEmpty(option.getVariableValue(OPTION_ISOPCANCEL, null))) {
            return;
        }
        args.setCancel(true);
        IListView listView = (IListView) formPlugin.getView();
        Object[] pkIds = listView.getSelectedRows().getPrimaryKeyValues();
        OperateOption validateOption = OperateOption.create();
        validateOption.setVariableValue(OPTION_ISOPCANCEL, "1");
        OperationResult result = OperationServiceHelper.executeOperate(operateKey, listView.getBillFormId(), pkIds,
            validateOption);
        List<Object> failPkIds = result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getPkValue).distinct()
            .collect(Collectors.toCollection(ArrayList::new));
        formPlugin.getPageCache().put(CACHE_FAILPKID, SerializationUtils.serializeToBase64(failPkIds));
        boolean handled;
        if (failPkIds.isEmpty()) {
            handled = handleValidateResultForAllSuccess(result, operate, formPlugin);
        } else if (failPkIds.size() >= pkIds.length) {
            handled = handleValidateResultForAllFail(result, operate, formPlugin);
        } else {
            handled = handleValidateResultForSomeFail(result, operate, pkIds.length, failPkIds.size(), formPlugin);
        }
        if (!handled) {
            showValidateErrorMessage(result, formPlugin);
        }
    }

    /** 全部通过：默认直接执行操作 */
    protected boolean handleValidateResultForAllSuccess(OperationResult operationResult, FormOperate operate,
        AbstractFormPlugin formPlugin) {
        OperateOption option = OperateOption.create();
        option.setVariableValue(OPTION_ISOPCANCEL, "0");
        formPlugin.getView().invokeOperation(operate.getOperateKey(), option);
        return true;
    }

    /** 全部不通过：默认提示校验信息 */
    protected boolean handleValidateResultForAllFail(OperationResult operationResult, FormOperate operate,
        AbstractFormPlugin formPlugin) {
        return false;
    }

    /** 部分不通过：默认提示校验信息 */
    protected boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate,
        int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
        return false;
    }

    protected void showValidateErrorMessage(OperationResult operationResult, AbstractFormPlugin formPlugin) {
        formPlugin.getView().showOperationResult(operationResult);
    }

    protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate) {
        return new ArrayList<>();
    }

    protected List<Map<String, Object>> createExcelExportData(OperationResult operationResult, FormOperate operate,
        AbstractFormPlugin formPlugin) {
        return new ArrayList<>();
    }

    /** 确认框确认后的处理，默认无 */
    public void doOperationConfirmCallBack(AbstractFormPlugin formPlugin) {
    }

    /**
     * 确认页关闭：确认时去掉校验不通过的行，以 isopcancel "0" 重新执行操作
     */
    @SuppressWarnings("unchecked")
    public void doOperationClosedCallBack(Object returnData, String opKey, AbstractFormPlugin formPlugin) {
        if (!(returnData instanceof Map) || !Boolean.TRUE.equals(((Map<String, Object>) returnData).get("iscofirm"))) {
            return;
        }
        IListView listView = (IListView) formPlugin.getView();
        String failPkIdString = listView.getPageCache().get(CACHE_FAILPKID);
        if (HRStringUtils.isNotEmpty(failPkIdString)) {
            List<Object> failPkIds = SerializationUtils.deSerializeFromBase64(failPkIdString);
            listView.getSelectedRows().removeAll(failPkIds.stream().map(ListSelectedRow::new).collect(Collectors.toList()));
            listView.getPageCache().remove(CACHE_FAILPKID);
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue(OPTION_ISOPCANCEL, "0");
        listView.invokeOperation(opKey, option);
    }

    /** 操作成功后提示并刷新列表 */
    public void refreshAfterDoOperation(AfterDoOperationEventArgs args, AbstractFormPlugin formPlugin) {
        OperationResult result = args.getOperationResult();
        if (result != null && result.isSuccess()) {
            formPlugin.getView().showOperationResult(result);
            ((IListView) formPlugin.getView()).refresh();
        }
    }
}
