/*
 * Statuses of the issue bill (cadm_appointissue, field issuestatus), with their names and the kind
 * of status each one is for the bill header.
 */
package kd.tdc.cadm.common.enums.nominate;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;
import kd.tdc.cadm.common.enums.StatusTypeEnum;

public enum IssueStatusEnum {
    /** 未触发 */
    UN_TRIGGER("0", "未触发", StatusTypeEnum.INVALID),
    /** 待签发 */
    TOBE_ISSUE("1", "待签发", StatusTypeEnum.UNDERWAY),
    /** 已签发 */
    HAS_ISSUED("2", "已签发", StatusTypeEnum.COMPLETED),
    /** 已废弃 */
    DEL("3", "已废弃", StatusTypeEnum.INVALID);

    private final String number;
    private final String name;
    private final StatusTypeEnum statusType;

    IssueStatusEnum(String number, String name, StatusTypeEnum statusType) {
        this.number = number;
        this.name = name;
        this.statusType = statusType;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return ResManager.loadKDString(name, "IssueStatusEnum_" + number, "tdc-cadm-common");
    }

    public String getStatusType() {
        return statusType.name();
    }

    public static IssueStatusEnum getEnumByNumber(String number) {
        return Arrays.stream(values()).filter(e -> e.number.equals(number)).findFirst().orElse(null);
    }
}
