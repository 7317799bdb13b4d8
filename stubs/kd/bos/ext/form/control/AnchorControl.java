/*
 * Stand-in for the host platform's anchor bar: the items it lists (kept in state() as "items") and
 * whether the current one is highlighted.
 */
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.AnchorItems;
import kd.bos.form.control.Control;

public class AnchorControl extends Control {

    public void setHighlight(boolean highlight) {
        state().put("highlight", highlight);
    }

    @SuppressWarnings("unchecked")
    public void addItems(List<AnchorItems> items) {
        ((List<AnchorItems>) state().computeIfAbsent("items", k -> new ArrayList<AnchorItems>())).addAll(items);
    }
}
