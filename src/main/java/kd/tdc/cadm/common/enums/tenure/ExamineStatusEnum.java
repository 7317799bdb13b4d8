/*
 * 考察单状态：the status of an examine bill (cadm_examinebill.examinestatus).
 */
package kd.tdc.cadm.common.enums.tenure;

public enum ExamineStatusEnum {

    NOT_TRIGGER("0"),
    TO_BE_EXAMINE("1"),
    IN_EXAMINE("2"),
    COMPLETE("3"),
    TERMINATED("4"),
    DEL("5");

    private final String number;

    ExamineStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
