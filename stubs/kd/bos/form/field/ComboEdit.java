/*
 * Stand-in for the host platform's ComboEdit field control.
 */
package kd.bos.form.field;

public class ComboEdit extends FieldEdit {
}
