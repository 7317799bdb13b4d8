/*
 * Stand-in for the host platform's container (flex panel and the like).
 */
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {

    public void setCollapse(boolean collapse) {
        state().put("collapse", collapse);
    }

    public boolean isCollapse() {
        return Boolean.TRUE.equals(state().get("collapse"));
    }
}
