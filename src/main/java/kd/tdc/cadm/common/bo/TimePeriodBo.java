/*
 * One time period, from its begin time to its end time, as DateUtil merges and measures them.
 */
package kd.tdc.cadm.common.bo;

import java.util.Date;

public class TimePeriodBo {

    private Date beginTime;
    private Date endTime;

    public Date getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(Date beginTime) {
        this.beginTime = beginTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }
}
