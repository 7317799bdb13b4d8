/*
 * Runs the withdraw dialog. It shows or hides the tips panel based on a caller parameter. After a
 * successful withdraw operation, it returns the entered title and the caller's batch numbers to
 * the parent, then closes.
 */
package kd.tdc.cadm.formplugin.web.publicity;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 送批公示撤回的插件
 */
public final class PublicityWithdrawPlugin extends HRDynamicFormBasePlugin {

    private static final String WITHDRAW = "donothing_withdraw";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        FormShowParameter formShowParameter = getView().getFormShowParameter();

        Boolean ifShowTips = (Boolean)formShowParameter.getCustomParam("ifShowTips");
        // The ifShowTips custom parameter alone decides whether the tipsflex panel is visible.
        getView().setVisible(ifShowTips,"tipsflex");

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();

        if(WITHDRAW.equals(operateKey)){
            if(args.getOperationResult().isSuccess()){
                FormShowParameter formShowParameter = getView().getFormShowParameter();

                Map<Object, Object> returnMap = Maps.newHashMap();
                returnMap.put("textedittitle",getModel().getValue("textedittitle"));
                // batchNumList is passed back unchanged from the caller's parameters, next to the
                // title typed in this dialog.
                returnMap.put("batchNumList",formShowParameter.getCustomParam("batchNumList"));

                getView().returnDataToParent(returnMap);

                getView().close();
            }
        }
    }
}
