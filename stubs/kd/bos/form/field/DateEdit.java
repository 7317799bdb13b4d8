/*
 * Stand-in for the host platform's date field control.
 */
package kd.bos.form.field;

public class DateEdit extends DateTimeEdit {
}
