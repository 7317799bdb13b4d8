/*
 * Backs the stop-inspection dialog. Before binding, it shows the passed name in the name label and
 * fills terminatereason from customReason when present. On a successful donothing_confirm it
 * returns terminatereason, success true and the passed expedBillId to the opener, then closes.
 */
package kd.tdc.cadm.formplugin.web.tenure.probation;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 终止考察插件
 */
public final class StopExpedPlugin extends HRDynamicFormBasePlugin {

    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        // Both name and customReason are read from the show parameters set by the opener; a
        // missing customReason leaves the field at the form's default.
        final Label nameLabel = this.getControl("name");
        nameLabel.setText((String) this.getView().getFormShowParameter().getCustomParam("name"));
        // 设置默认终止原因
        final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        final Object customReason = customParams.get("customReason");
        if (customReason != null) {
            this.getView().getModel().setValue("terminatereason", String.valueOf(customReason));
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // 是否确定
        if (args.getOperationResult().isSuccess() && "donothing_confirm".equals(args.getOperateKey())) {
            // 回调返回值
            final Map<String, Object> returnDataMap = Maps.newHashMap();
            // 终止原因
            returnDataMap.put("terminatereason", this.getModel().getValue("terminatereason"));
            returnDataMap.put("success", true);
            // 返回考察单id
            final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            returnDataMap.put("expedBillId", customParams.get("expedBillId"));
            // The data is returned before the view closes so that the opener's closedCallBack
            // receives this map.
            this.getView().returnDataToParent(returnDataMap);
            this.getView().close();
        }
    }
}
