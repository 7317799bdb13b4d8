/*
 * Stand-in for the host platform's listener that adds filters when a list control builds its query.
 */
package kd.bos.form.events;

public interface SetFilterListener {

    void setFilter(SetFilterEvent e);
}
