/*
 * Popup for entering a termination reason. Before data is bound, the reason field is filled from
 * the "customReason" custom parameter. After a successful "donothing_termination", the text is
 * sent back to the parent under "terminatereason" and the popup closes.
 */
package kd.tdc.cadm.formplugin.web.nominate;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 任免呈报
 * */
public final class TerminateAppointPlugin extends HRDynamicFormBasePlugin {

    private static final String REASON ="textedittitle";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object customReason = customParams.get("customReason");
        // If no customReason is given, the reason field keeps its designed default.
        if (customReason!=null){
            this.getView().getModel().setValue(REASON,String.valueOf(customReason));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs){
        super.afterDoOperation(afterDoOperationEventArgs);
        final String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Any other operation, or a failed one, keeps the popup open and returns nothing.
        if(operateKey.equals("donothing_termination")&&afterDoOperationEventArgs.getOperationResult().isSuccess()){
            Map<String,Object> result= new HashMap<>(16);
            result.put("terminatereason", getModel().getValue(REASON));
            // The data is handed to the parent before close, so it travels with the close event to
            // the parent's closed callback.
            this.getView().returnDataToParent(result);
            this.getView().close();
        }

    }

}
