/*
 * 考察单状态：the status of an examine bill (cadm_examinebill.examinestatus), with its name and the
 * kind of status label the bill header shows for it.
 */
package kd.tdc.cadm.common.enums.tenure;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;
import kd.tdc.cadm.common.enums.StatusTypeEnum;

public enum ExamineStatusEnum {

    NOT_TRIGGER("0", "未触发", StatusTypeEnum.INVALID),
    TO_BE_EXAMINE("1", "待考察", StatusTypeEnum.UNDERWAY),
    IN_EXAMINE("2", "考察中", StatusTypeEnum.UNDERWAY),
    COMPLETE("3", "已完成", StatusTypeEnum.COMPLETED),
    TERMINATED("4", "已终止", StatusTypeEnum.INVALID),
    DEL("5", "已删除", StatusTypeEnum.INVALID);

    private final String number;
    private final String name;
    private final StatusTypeEnum statusType;

    ExamineStatusEnum(String number, String name, StatusTypeEnum statusType) {
        this.number = number;
        this.name = name;
        this.statusType = statusType;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return ResManager.loadKDString(name, "ExamineStatusEnum_" + number, "tdc-cadm-common");
    }

    /** The name of the status label kind (StatusTypeEnum) that the bill header shows. */
    public String getStatusType() {
        return statusType.name();
    }

    /** The status of the number, or null. */
    public static ExamineStatusEnum getEnumByNumber(String number) {
        return Arrays.stream(values()).filter(e -> e.number.equals(number)).findFirst().orElse(null);
    }
}
