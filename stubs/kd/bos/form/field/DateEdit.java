/*
 * Stand-in for the host platform's date field control.
 */
package kd.bos.form.field;

public class DateEdit extends FieldEdit {

    /** The earliest date it takes, kept in state(). */
    public void setMinDate(java.util.Date minDate) {
        state().put("minDate", minDate);
    }
}
