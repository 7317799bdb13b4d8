/*
 * 转正考察状态：the status of a confirmation inspection bill (cadm_expedbill.expedstatus), also kept
 * on its tenure record.
 */
package kd.tdc.cadm.common.enums.tenure;

public enum ExpedStatusEnum {

    NOT("0"),
    TO_BE_EXAMINE("1"),
    IN_EXAMINE("2"),
    COMPLETE("3"),
    TERMINATED("4");

    private final String number;

    ExpedStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /** Whether a bill in this status is only viewed: a completed or terminated inspection. */
    public static boolean isViewStatus(String number) {
        return COMPLETE.number.equals(number) || TERMINATED.number.equals(number);
    }
}
