/*
 * 考察协作单状态：the status of an examine cooperation bill (cadm_examinecooperate.coopstatus),
 * its name and the kind of status label the bill header shows for it.
 */
package kd.tdc.cadm.common.enums.tenure;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;
import kd.tdc.cadm.common.enums.StatusTypeEnum;

public enum ExamCoopStatusEnum {

    NOT_START("0", "未开始", "ExamCoopStatusEnum_0", StatusTypeEnum.UNDERWAY),
    TO_BE_HANDLED("1", "待处理", "ExamCoopStatusEnum_1", StatusTypeEnum.UNDERWAY),
    COMPLETED("2", "已完成", "ExamCoopStatusEnum_2", StatusTypeEnum.COMPLETED),
    DISCARD("3", "已废弃", "ExamCoopStatusEnum_3", StatusTypeEnum.INVALID),
    TERMINATED("4", "已终止", "ExamCoopStatusEnum_4", StatusTypeEnum.INVALID);

    private final String number;
    private final String name;
    private final String resKey;
    private final StatusTypeEnum statusType;

    ExamCoopStatusEnum(String number, String name, String resKey, StatusTypeEnum statusType) {
        this.number = number;
        this.name = name;
        this.resKey = resKey;
        this.statusType = statusType;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return ResManager.loadKDString(name, resKey, "tdc-cadm-common");
    }

    /** The name of the status label kind (StatusTypeEnum) that the bill header shows. */
    public String getStatusType() {
        return statusType.name();
    }

    /** The status of the number, or null. */
    public static ExamCoopStatusEnum getEnumByVal(String number) {
        return Arrays.stream(values()).filter(e -> e.number.equals(number)).findFirst().orElse(null);
    }
}
