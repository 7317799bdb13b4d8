/*
 * Stand-in for the host platform's base data field: keeps the filter of its lookup.
 */
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends Control {

    public void setQFilter(QFilter filter) {
        state().put("qFilter", filter);
    }

    public QFilter getQFilter() {
        return (QFilter) state().get("qFilter");
    }
}
