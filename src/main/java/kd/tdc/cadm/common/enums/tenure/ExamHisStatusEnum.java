/*
 * 考察调配记录状态：the status of an exam arrangement record (cadm_examarrangehis.status).
 */
package kd.tdc.cadm.common.enums.tenure;

public enum ExamHisStatusEnum {

    IN_USE("1"),
    DISCARD("2");

    private final String number;

    ExamHisStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
