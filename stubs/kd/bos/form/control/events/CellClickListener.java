/*
 * Stand-in for the host platform's grid cell click listener.
 */
package kd.bos.form.control.events;

public interface CellClickListener {

    void cellClick(CellClickEvent event);

    void cellDoubleClick(CellClickEvent event);
}
