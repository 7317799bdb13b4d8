/*
 * Collapses or expands three panels of the appointment bill form before data is bound. The state
 * comes from the custom parameter "isOpen" in the form's show parameter. If that parameter is
 * missing or not a Boolean, the panels keep the state set in the form design.
 */
package kd.tdc.cadm.formplugin.web.nominate;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.AttachmentPanel;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;

/**
 * 任免呈报布局插件
 */
public final class NominateLayOutPlugin extends HRCoreBaseBillEdit {
    private static final String APPOINT_DISMISS_FLEX = "appointdismissflex";
    private static final String ATTACHMENT_FLEX = "attachmentpanel";
    private static final String FIELDSET_PANEL_AP = "flexpositionbrew";

    @Override
    public void beforeBindData(EventObject e)
    {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object isOpen = formShowParameter.getCustomParam("isOpen");
        // instanceof is false for null, so an absent flag changes nothing. When the flag is
        // present, true collapses all three panels and false expands them.
        if (isOpen instanceof Boolean){
            boolean booleanIsOpen=(boolean)isOpen;
            Container appointDismissFlex = this.getControl(APPOINT_DISMISS_FLEX);
            AttachmentPanel attachmentFlex = this.getControl(ATTACHMENT_FLEX);
            // All three controls receive the same collapse value, so they always open or close
            // together.
            Container fieldsetPanelAp = this.getControl(FIELDSET_PANEL_AP);
            appointDismissFlex.setCollapse(booleanIsOpen);
            attachmentFlex.setCollapse(booleanIsOpen);
            fieldsetPanelAp.setCollapse(booleanIsOpen);
        }
    }

}
