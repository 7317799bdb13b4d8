/*
 * Stand-in for the host platform's date-time field control: its bounds are kept in state().
 */
package kd.bos.form.field;

import java.util.Date;

public class DateTimeEdit extends FieldEdit {

    public void setMinDate(Date date) {
        state().put("minDate", date);
    }

    public void setMaxDate(Date date) {
        state().put("maxDate", date);
    }
}
