/*
 * Stand-in for the host platform's rate (star score) control. rate(score) does what the user does:
 * sets the score and tells the rate listeners.
 */
package kd.bos.form.control;

import kd.bos.form.control.events.RateEvent;
import kd.bos.form.control.events.RateListener;

public class Rate extends Control {

    public void addRateListener(RateListener listener) {
        listeners.add(listener);
    }

    public void setRateScore(Number score) {
        state().put("score", score);
    }

    public Number getRateScore() {
        return (Number) state().get("score");
    }

    /** The user gives the score. */
    public void rate(Number score) {
        setRateScore(score);
        RateEvent event = new RateEvent(this, score);
        listeners(RateListener.class).forEach(l -> l.update(event));
    }
}
