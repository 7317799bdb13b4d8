/*
 * Stand-in for the host platform's listener told before a base data field opens its F7 list.
 */
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent evt);
}
