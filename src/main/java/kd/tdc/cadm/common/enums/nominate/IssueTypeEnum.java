/*
 * Ways an appointment is issued: online or offline.
 */
package kd.tdc.cadm.common.enums.nominate;

public enum IssueTypeEnum {
    /** 线上 */
    ONLINE("1"),
    /** 线下 */
    OFFLINE("2");

    private final String number;

    IssueTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
