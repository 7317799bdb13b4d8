/*
 * Stand-in for the host platform's card entry: what is hidden in a card row is kept in state() as
 * "hidden" ("row:key" texts).
 */
package kd.bos.form.cardentry;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class CardEntry extends Control {

    @SuppressWarnings("unchecked")
    public void setChildVisible(boolean visible, int row, String... keys) {
        List<String> hidden = (List<String>) state().computeIfAbsent("hidden", k -> new ArrayList<String>());
        for (String key : keys) {
            if (visible) {
                hidden.remove(row + ":" + key);
            } else {
                hidden.add(row + ":" + key);
            }
        }
    }
}
