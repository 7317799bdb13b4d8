/*
 * Stand-in for the host platform's listener of a base data field's display.
 */
package kd.bos.form.field.events;

public interface BasedataEditListener {

    default void afterBindingData(AfterBindingDataEvent event) {
    }
}
