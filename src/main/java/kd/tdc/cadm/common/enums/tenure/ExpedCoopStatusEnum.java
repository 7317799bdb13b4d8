/*
 * Statuses of a confirmation inspection coop bill (cadm_expedcoop.coopstatus).
 */
package kd.tdc.cadm.common.enums.tenure;

public enum ExpedCoopStatusEnum {
    NOT_START("0"),
    TO_BE_HANDLED("1"),
    COMPLETED("2"),
    TERMINATED("3"),
    ABANDONED("4");

    private final String number;

    ExpedCoopStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
