/*
 * Stand-in for the host platform's tips listener: told before and after a field's tip form shows.
 */
package kd.bos.form.control.events;

public interface TipsListener {

    void beforeShowTips(BeforeShowTipsEvent e);

    void afterShowTips(AfterShowTipsEvent e);
}
