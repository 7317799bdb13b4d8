/*
 * Stand-in for the host platform's anchor bar: the items added are kept in state() as
 * "target:caption" texts.
 */
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.AnchorItems;
import kd.bos.form.control.Control;

public class AnchorControl extends Control {

    @SuppressWarnings("unchecked")
    public void addItems(List<AnchorItems> items) {
        List<String> shown = (List<String>) state().computeIfAbsent("items", k -> new ArrayList<String>());
        items.forEach(item -> shown.add(item.getTarget() + ":" + item.getCaption()));
    }
}
