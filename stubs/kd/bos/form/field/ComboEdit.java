/*
 * Stand-in for the host platform's combo (drop-down) field.
 */
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class ComboEdit extends Control {
}
