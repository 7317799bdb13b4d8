/*
 * Stand-in for the host platform's label.
 */
package kd.bos.form.control;

public class Label extends Control {

    public void setText(String text) {
        state().put("text", text);
    }

    public String getText() {
        return (String) state().get("text");
    }
}
