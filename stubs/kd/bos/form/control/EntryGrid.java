/*
 * Stand-in for the host platform's entry grid: hyperlink click listeners, fired by a click on a
 * hyperlink cell.
 */
package kd.bos.form.control;

import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {

    public void addHyperClickListener(HyperLinkClickListener listener) {
        listeners.add(listener);
    }

    /** Fires a click on the hyperlink cell of the field in the row, as the host does. */
    public void hyperLinkClick(String fieldName, int row) {
        HyperLinkClickEvent event = new HyperLinkClickEvent(this, fieldName, row);
        listeners(HyperLinkClickListener.class).forEach(l -> l.hyperLinkClick(event));
    }
}
