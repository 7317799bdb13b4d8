/*
 * Confirmation (转正) statuses of cadm_tenure.positivestatus.
 */
package kd.tdc.cadm.common.enums.tenure;

public enum PositiveStatusEnum {
    TODO("1"),
    DELAY("2"),
    DONE("3"),
    INEFFECTIVE("4"),
    REFUSE("5");

    /**
     * The stored value of cadm_tenure.positivestatus, which is not the ordinal: DONE stores "3"
     * but has ordinal 2.
     */
    private final String number;

    PositiveStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
