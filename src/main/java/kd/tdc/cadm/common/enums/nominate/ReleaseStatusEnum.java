/*
 * The release status ("releasestatus") of an appointment release bill, with the rules that tell
 * whether a bill can be released ("待发布/待重新发布") or its release withdrawn.
 */
package kd.tdc.cadm.common.enums.nominate;

public enum ReleaseStatusEnum {

    BE_RELEASE("10", "待发布"),
    RE_PUBLICIZED("20", "待重新发布"),
    BE_EFFECTIVE("30", "已生效"),
    COMPLETED("40", "发布完成"),
    TERMINATED("50", "任命终止"),
    NOT_TRIGGER("80", "未触发"),
    DEL("90", "已删除");

    private final String num;
    private final String name;

    ReleaseStatusEnum(String num, String name) {
        this.num = num;
        this.name = name;
    }

    public String getNum() {
        return num;
    }

    public String getName() {
        return name;
    }

    /** 待发布/待重新发布 */
    public static boolean canBeRelease(String status) {
        return BE_RELEASE.num.equals(status) || RE_PUBLICIZED.num.equals(status);
    }

    /** 已生效: released, not yet completed */
    public static boolean canBeWithdraw(String status) {
        return BE_EFFECTIVE.num.equals(status);
    }
}
