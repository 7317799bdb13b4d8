/*
 * Stand-in for the host platform's container (flex panel and the like).
 */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {

    private final List<Control> items = new ArrayList<>();

    /** The child controls, e.g. those built at run time from metadata; the view finds them by key. */
    public List<Control> getItems() {
        return items;
    }

    public void setCollapse(boolean collapse) {
        state().put("collapse", collapse);
    }

    public boolean isCollapse() {
        return Boolean.TRUE.equals(state().get("collapse"));
    }
}
