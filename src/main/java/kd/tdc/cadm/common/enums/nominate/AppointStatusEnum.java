/*
 * The appointment status of a nomination or dismissal bill (appointstatus): its value, display
 * name and the kind of status label it shows.
 */
package kd.tdc.cadm.common.enums.nominate;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;
import kd.tdc.cadm.common.enums.StatusTypeEnum;

public enum AppointStatusEnum {
    WAIT_APPOINT("1", "待任免", StatusTypeEnum.UNDERWAY),
    ING_APPOINT("2", "任免中", StatusTypeEnum.UNDERWAY),
    SUCCESS_APPOINT("3", "任免成功", StatusTypeEnum.COMPLETED),
    TERMINATE_APPOINT("4", "已终止", StatusTypeEnum.INVALID);

    private final String val;
    private final String name;
    private final StatusTypeEnum statusType;

    AppointStatusEnum(String val, String name, StatusTypeEnum statusType) {
        this.val = val;
        this.name = name;
        this.statusType = statusType;
    }

    public String getVal() {
        return val;
    }

    public String getName() {
        return ResManager.loadKDString(name, "AppointStatusEnum_" + val, "tdc-cadm-common");
    }

    public StatusTypeEnum getStatusType() {
        return statusType;
    }

    /** The status with the value, or null. */
    public static AppointStatusEnum getEnumByVal(String val) {
        return Arrays.stream(values()).filter(e -> e.val.equals(val)).findFirst().orElse(null);
    }
}
