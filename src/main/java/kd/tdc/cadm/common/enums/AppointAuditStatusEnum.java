/*
 * Statuses of the qualification-review bill (cadm_appointaudit, field appoauditstatus): not yet
 * triggered by the appointment flow, waiting for review, review completed, deleted.
 */
package kd.tdc.cadm.common.enums;

public enum AppointAuditStatusEnum {

    /** 未触发 */
    NOT_TRIGGER("0"),
    /** 待审查 */
    TO_BE_AUDIT("1"),
    /** 已完成 */
    COMPLETE("2"),
    /** 已删除 */
    DEL("3");

    private final String number;

    AppointAuditStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
