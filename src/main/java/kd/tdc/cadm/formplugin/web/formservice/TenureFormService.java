/*
 * Opens the tenure-related forms from a current view and completes the start operation once a
 * child form closes. Each show method builds a BillShowParameter or FormShowParameter for a fixed
 * form id, sets its open style and custom parameters and calls view.showForm; the modal ones take
 * a CloseCallBack so the caller's closed-callback handler receives the child's return data.
 */
package kd.tdc.cadm.formplugin.web.formservice;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.tdc.cadm.bussiness.infrastructure.utils.CastUtils;

public class TenureFormService {

    /**
     * Opens a new cadm_expedbill in add-new state in a new main tab; params become the whole
     * custom parameter map and no close callback is registered, so nothing comes back to the
     * caller.
     */
    public void showExploreWindow(IFormView view, Map<String, Object> params) {
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId("cadm_expedbill");
        billShowParameter.setBillStatus(BillOperationStatus.ADDNEW);
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        billShowParameter.setCustomParams(params);
        view.showForm(billShowParameter);
    }

    public void showApplyWindow(IFormView view, Map<String, Object> params, CloseCallBack closeCallBack) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cadm_positive");
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.setCustomParams(params);
        view.showForm(showParameter);
    }

    /**
     * Copies the current view's custom parameters first and then sets name and expedBillId, so
     * these two values override any same-named entries copied from the parent.
     */
    public void showTerminateWindow(IFormView view, Object perName, Long expedBillId, CloseCallBack closeCallBack) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cadm_stopexped");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.setCustomParams(view.getFormShowParameter().getCustomParams());
        showParameter.setCustomParam("name", perName);
        showParameter.setCustomParam("expedBillId", expedBillId);
        view.showForm(showParameter);
    }

    /**
     * Opens an existing cadm_finishexped bill by primary key in a modal window.
     */
    public void showFinishWindow(IFormView view, Object pkValue, CloseCallBack closeCallBack) {
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        billShowParameter.setFormId("cadm_finishexped");
        billShowParameter.setPkId(pkValue);
        billShowParameter.setCloseCallBack(closeCallBack);
        view.showForm(billShowParameter);
    }

    /**
     * Shows cadm_expedbill_layout read-only for record examId, with a localized caption and
     * arrangeRecordId passed as custom parameters.
     */
    public void openMoreDetail(IFormView view, long examId, long arrangeRecordId) {
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("cadm_expedbill_layout");
        formShowParameter.setStatus(OperationStatus.VIEW);
        Map<String, Object> customMap = Maps.newHashMap();
        customMap.put("caption", ResManager.loadKDString("查看更多详情", "TenureFormService_0", "tdc-cadm-formplugin"));
        customMap.put("arrangeRecordId", arrangeRecordId);
        formShowParameter.setCustomParams(customMap);
        formShowParameter.setPkId(examId);
        view.showForm(formShowParameter);
    }

    /**
     * Reads the child's return map; an expedplan of 0 leaves the view untouched. Otherwise the
     * plan id goes into the model and, together with the Base64-serialized interviewee map, into
     * the variables of save_startexped, which runs before refresh so the refresh follows the save.
     */
    public void expedStartOpAfterCloseCallBack(IFormView view, ClosedCallBackEvent evt) {
        Map<String, Object> returnData = CastUtils.castMap(evt.getReturnData(), String.class);
        Long expedPlanSourceVid = (Long)returnData.get("expedplan");
        if (expedPlanSourceVid != 0L) {
            Map<String, List<Long>> intervieweeMap = (Map)returnData.get("interviewee");
            view.getModel().setValue("expedplan", expedPlanSourceVid);
            OperateOption option = OperateOption.create();
            option.setVariableValue("expedplan", expedPlanSourceVid.toString());
            option.setVariableValue("interviewee", SerializationUtils.serializeToBase64(intervieweeMap));
            view.invokeOperation("save_startexped", option);
            view.invokeOperation("refresh");
        }
    }
}
