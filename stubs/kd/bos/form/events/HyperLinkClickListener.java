/*
 * Stand-in for the host platform's listener of hyperlink clicks on a grid.
 */
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent e);
}
