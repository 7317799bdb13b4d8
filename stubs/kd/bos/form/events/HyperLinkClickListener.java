/*
 * Stand-in for the host platform's hyperlink click listener.
 */
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent e);
}
