/*
 * Stand-in for the host platform's rate (star score) metadata.
 */
package kd.bos.metadata.form.control;

import kd.bos.form.control.Rate;
import kd.bos.metadata.form.ControlAp;

public class RateAp extends ControlAp<Rate> {

    public void setCount(int count) {
        props.put("count", count);
    }

    public void setAllowHalf(boolean allowHalf) {
        props.put("allowHalf", allowHalf);
    }

    /** The statuses the control is locked in, e.g. "view,submit,audit". */
    public void setLock(String lock) {
        props.put("lock", lock);
    }

    @Override
    protected Rate newControl() {
        return new Rate();
    }
}
