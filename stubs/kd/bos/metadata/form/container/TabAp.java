/*
 * Stand-in for the host platform's tab metadata.
 */
package kd.bos.metadata.form.container;

import kd.bos.form.container.Tab;
import kd.bos.metadata.form.ControlAp;

public class TabAp extends ControlAp<Tab> {

    public void setTabStyle(int tabStyle) {
        props.put("tabStyle", tabStyle);
    }

    public void setCanSlide(boolean canSlide) {
        props.put("canSlide", canSlide);
    }

    public void setShowDropdownIcon(boolean showDropdownIcon) {
        props.put("showDropdownIcon", showDropdownIcon);
    }

    @Override
    protected Tab newControl() {
        return new Tab();
    }
}
