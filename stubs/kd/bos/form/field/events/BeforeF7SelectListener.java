/*
 * Stand-in for the host platform's listener before a reference lookup opens.
 */
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent event);
}
