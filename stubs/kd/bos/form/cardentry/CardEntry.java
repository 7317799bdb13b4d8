/*
 * Stand-in for the host platform's card entry: an entry grid shown as cards. It keeps the children
 * hidden or shown per row ("visible#row#child" in state()) and fires hyperlink clicks.
 */
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class CardEntry extends EntryGrid {

    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String child : keys) {
            state().put("visible#" + row + "#" + child, visible);
        }
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        listeners.add(listener);
    }

    /** Fires a hyperlink click on a field of the row, as the host does when the user clicks it. */
    public void hyperLinkClick(String fieldName, int row) {
        getView().getModel().setEntryCurrentRowIndex(getKey(), row);
        HyperLinkClickEvent event = new HyperLinkClickEvent(this, fieldName, row);
        listeners(HyperLinkClickListener.class).forEach(l -> l.hyperLinkClick(event));
    }
}
