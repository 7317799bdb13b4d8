/*
 * After a successful "reject", the text in field "textedittitle" is returned to the parent under
 * that same key and the popup closes. Other operations and failures leave the popup open.
 */
package kd.tdc.cadm.formplugin.web.operation;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 任免呈报驳回插件
 */
public final class RejectPlugin extends HRDynamicFormBasePlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final String operateKey = args.getOperateKey();
        if(operateKey.equals("reject")&&args.getOperationResult().isSuccess()){
            Map<Object,Object> returnMap= Maps.newHashMap();
            returnMap.put("textedittitle", getModel().getValue("textedittitle"));
            // Return data is set before close so the parent receives it when the popup closes.
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
        }
    }
}
