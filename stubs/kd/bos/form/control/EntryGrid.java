/*
 * Stand-in for the host platform's entry grid: the rows the user selected.
 */
package kd.bos.form.control;

public class EntryGrid extends Control {

    /** Selects rows, as the user does. */
    public void selectRows(int... rows) {
        state().put("selectRows", rows.clone());
    }

    public int[] getSelectRows() {
        Object rows = state().get("selectRows");
        return rows == null ? new int[0] : ((int[]) rows).clone();
    }
}
