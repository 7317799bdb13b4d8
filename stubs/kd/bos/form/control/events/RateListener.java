/*
 * Stand-in for the host platform's rate listener.
 */
package kd.bos.form.control.events;

public interface RateListener {

    void update(RateEvent event);
}
