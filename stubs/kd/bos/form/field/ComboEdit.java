/*
 * Stand-in for the host platform's combo field: keeps the items a plug-in sets.
 */
package kd.bos.form.field;

import java.util.List;

import kd.bos.form.control.Control;

public class ComboEdit extends Control {

    public void setComboItems(List<ComboItem> items) {
        state().put("comboItems", items);
    }

    @SuppressWarnings("unchecked")
    public List<ComboItem> getComboItems() {
        return (List<ComboItem>) state().get("comboItems");
    }
}
