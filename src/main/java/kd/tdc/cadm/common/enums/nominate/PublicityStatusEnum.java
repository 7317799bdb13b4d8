/*
 * The publicity status ("pubstatus") of a publicity bill, with the rules that tell which buttons
 * and operations a status allows: publicity from "待公示/待重新公示", withdraw once the publicity is
 * set, submit and save of the result, and the final statuses that open view-only.
 */
package kd.tdc.cadm.common.enums.nominate;

public enum PublicityStatusEnum {

    BE_PUBLIC("10", "待公示"),
    RE_PUBLICIZED("20", "待重新公示"),
    BE_EFFECTIVE("30", "待生效"),
    IN_PUBLIC("40", "公示中"),
    BE_SUBMIT("50", "待提交"),
    COMPLETED("60", "已完成"),
    TERMINATED("70", "已终止"),
    NOT_TRIGGER("80", "待触发"),
    DEL("90", "已删除");

    private final String pubStatus;
    private final String name;

    PublicityStatusEnum(String pubStatus, String name) {
        this.pubStatus = pubStatus;
        this.name = name;
    }

    public String getPubStatus() {
        return pubStatus;
    }

    public String getName() {
        return name;
    }

    private static boolean in(String status, PublicityStatusEnum... values) {
        for (PublicityStatusEnum value : values) {
            if (value.pubStatus.equals(status)) {
                return true;
            }
        }
        return false;
    }

    /** 待公示/待重新公示 */
    public static boolean canBePublicity(String status) {
        return in(status, BE_PUBLIC, RE_PUBLICIZED);
    }

    /** 待生效/公示中/待提交: the publicity is set and can be withdrawn */
    public static boolean canBeWithdraw(String status) {
        return in(status, BE_EFFECTIVE, IN_PUBLIC, BE_SUBMIT);
    }

    /** 待提交: the result can be submitted */
    public static boolean canSubmit(String status) {
        return in(status, BE_SUBMIT);
    }

    public static boolean canSave(String status) {
        return in(status, BE_PUBLIC, RE_PUBLICIZED, BE_SUBMIT);
    }

    /** 已完成/已终止: the bill opens view-only */
    public static boolean isViewStatus(String status) {
        return in(status, COMPLETED, TERMINATED);
    }
}
