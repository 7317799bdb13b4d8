/*
 * Stand-in for the host platform's button.
 */
package kd.bos.form.control;

public class Button extends Control {

    public void setText(String text) {
        state().put("text", text);
    }
}
