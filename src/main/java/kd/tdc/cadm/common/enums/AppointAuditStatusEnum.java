/*
 * Statuses of the qualification-review bill (cadm_appointaudit, field appoauditstatus), with their
 * names and the kind of status each one is for the bill header: not yet triggered by the
 * appointment flow, waiting for review, review completed, deleted.
 */
package kd.tdc.cadm.common.enums;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;

public enum AppointAuditStatusEnum {

    /** 未触发 */
    NOT_TRIGGER("0", "未触发", StatusTypeEnum.INVALID),
    /** 待审查 */
    TO_BE_AUDIT("1", "待审查", StatusTypeEnum.UNDERWAY),
    /** 已完成 */
    COMPLETE("2", "已完成", StatusTypeEnum.COMPLETED),
    /** 已删除 */
    DEL("3", "已删除", StatusTypeEnum.INVALID);

    private final String number;
    private final String name;
    private final StatusTypeEnum statusType;

    AppointAuditStatusEnum(String number, String name, StatusTypeEnum statusType) {
        this.number = number;
        this.name = name;
        this.statusType = statusType;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return ResManager.loadKDString(name, "AppointAuditStatusEnum_" + number, "tdc-cadm-common");
    }

    public String getStatusType() {
        return statusType.name();
    }

    public static AppointAuditStatusEnum getEnumByNumber(String number) {
        return Arrays.stream(values()).filter(e -> e.number.equals(number)).findFirst().orElse(null);
    }
}
