/*
 * Stand-in for the host platform's listener told after the user picks values in a field's F7 list.
 */
package kd.bos.form.field.events;

public interface AfterF7SelectListener {

    void afterF7Select(AfterF7SelectEvent evt);
}
