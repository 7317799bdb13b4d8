/*
 * Stand-in for the host platform's listener of an embedded list's filter.
 */
package kd.bos.form.events;

public interface SetFilterListener {

    void setFilter(SetFilterEvent e);
}
