/*
 * 考察方案类型：the kind of an exam plan (cadm_examplan.examtype).
 */
package kd.tdc.cadm.common.enums.tenure;

public enum ExamPlanTypeEnum {

    APPOINT_EXAM("1"),
    POSITIVE_EXAM("2");

    private final String number;

    ExamPlanTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
