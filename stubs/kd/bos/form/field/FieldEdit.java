/*
 * Stand-in for the host platform's field editor control. It keeps the tip added to it (state
 * "tips", shown or hidden as "tipsShown"); showTips() is the user hovering the field: a "bill" tip
 * opens its form with this field as target key, after the tips listeners, unless one cancels.
 */
package kd.bos.form.field;

import kd.bos.entity.Tips;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.AfterShowTipsEvent;
import kd.bos.form.control.events.BeforeShowTipsEvent;
import kd.bos.form.control.events.TipsListener;

public class FieldEdit extends Control {

    public String getFieldKey() {
        return getKey();
    }

    public void addTips(Tips tips) {
        state().put("tips", tips);
        state().put("tipsShown", true);
    }

    public void hideTips() {
        state().put("tipsShown", false);
    }

    public void addTipsListener(TipsListener listener) {
        listeners.add(listener);
    }

    /** The user hovers the field. */
    public void showTips() {
        Tips tips = (Tips) state().get("tips");
        if (tips == null || !Boolean.TRUE.equals(state().get("tipsShown")) || !"bill".equals(tips.getType())) {
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(tips.getBillno());
        parameter.getOpenStyle().setTargetKey(getKey());
        BeforeShowTipsEvent event = new BeforeShowTipsEvent(this, parameter);
        listeners(TipsListener.class).forEach(l -> l.beforeShowTips(event));
        if (event.isCancel()) {
            return;
        }
        getView().showForm(event.getFormshowParameter());
        listeners(TipsListener.class).forEach(l -> l.afterShowTips(new AfterShowTipsEvent(this)));
    }
}
