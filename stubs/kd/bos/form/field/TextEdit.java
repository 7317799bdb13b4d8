/*
 * Stand-in for the host platform's TextEdit field control.
 */
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
