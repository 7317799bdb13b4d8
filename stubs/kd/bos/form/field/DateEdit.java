/*
 * Stand-in for the host platform's date field editor: the earliest date it takes is kept in state().
 */
package kd.bos.form.field;

import java.util.Date;

public class DateEdit extends FieldEdit {

    public void setMinDate(Date minDate) {
        state().put("minDate", minDate);
    }
}
