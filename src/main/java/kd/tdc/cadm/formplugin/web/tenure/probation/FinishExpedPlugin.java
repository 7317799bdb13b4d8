/*
 * Backs a confirmation dialog that closes out a probation record and reports the result back to
 * the form that opened it. Before binding, it copies result and comment from a cadm_expedbill
 * parent and builds the prompt text from the record's expedcoopratio. A successful
 * donothing_confirm triggers save. A successful save sends the primary key back to the parent and
 * closes the dialog.
 */
package kd.tdc.cadm.formplugin.web.tenure.probation;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.cadm.bussiness.application.service.CadmFormService;

public final class FinishExpedPlugin extends HRDynamicFormBasePlugin {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Confirmation only starts the save; the return to the parent happens on a later
        // afterDoOperation call, once save itself succeeds.
        if (args.getOperationResult().isSuccess() && "donothing_confirm".equals(args.getOperateKey())) {
            this.getView().invokeOperation("save");
        }

        if (args.getOperationResult().isSuccess() && "save".equals(args.getOperateKey())) {
            // The parent gets a success flag and the saved record's primary key; a failed save
            // leaves the dialog open.
            Map<String, Object> returnDataMap = Maps.newHashMap();
            Object pkValue = this.getModel().getDataEntity().getPkValue();
            returnDataMap.put("success", true);
            returnDataMap.put("pkValue", pkValue);
            this.getView().returnDataToParent(returnDataMap);
            this.getView().close();
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        CadmFormService cadmFormService = new CadmFormService();
        // An edit to either field passes both field names to setPropertyNotDataChanged.
        if ("expedcomment".equals(e.getProperty().getName()) || "expedresult".equals(e.getProperty().getName())) {
            cadmFormService.setPropertyNotDataChanged(this.getModel(), new String[]{"expedresult", "expedcomment"});
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFormView parentView = this.getView().getParentView();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // Result and comment are copied only when the parent is cadm_expedbill; otherwise they
        // keep the dialog's own values.
        if ("cadm_expedbill".equals(parentView.getEntityId())) {
            IDataModel model = parentView.getModel();
            this.getModel().setValue("expedresult", model.getValue("expedresult"));
            this.getModel().setValue("expedcomment", model.getValue("expedcomment"));
        }

        // An empty ratio gives the prompt with a dash in its place; otherwise the ratio string
        // fills placeholder {0}.
        if (HRStringUtils.isEmpty(dataEntity.getString("expedcoopratio"))) {
            this.getModel().setValue("ratiotxt", ResManager.loadKDString("本次考察协作完成率为-，确定结束本次考察吗？结束后不可撤销。", "FinishExpedPlugin_1", "tdc-cadm-formplugin", new Object[0]));
        } else {
            this.getModel().setValue("ratiotxt", ResManager.loadKDString("本次考察协作完成率为{0}，确定结束本次考察吗？结束后不可撤销。", "FinishExpedPlugin_2", "tdc-cadm-formplugin", new Object[]{dataEntity.getString("expedcoopratio")}));
        }

        // Clears the changed flag after the setValue calls above, so prefilled values do not count
        // as user edits.
        this.getModel().setDataChanged(false);
    }
}
