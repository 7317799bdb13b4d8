/*
 * Appointment statuses of the nomination bill (cadm_nominatebill, field appointstatus) and the kind
 * of status label each shows.
 */
package kd.tdc.cadm.common.enums.nominate;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;
import kd.tdc.cadm.common.enums.StatusTypeEnum;

public enum AppointStatusEnum {
    /** 待任免 */
    WAIT_APPOINT("0", "待任免", StatusTypeEnum.UNDERWAY),
    /** 任免中 */
    ING_APPOINT("1", "任免中", StatusTypeEnum.UNDERWAY),
    /** 任免成功 */
    SUCCESS_APPOINT("2", "任免成功", StatusTypeEnum.COMPLETED),
    /** 任免终止 */
    TERMINATE_APPOINT("3", "任免终止", StatusTypeEnum.INVALID);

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

    /** The kind of status label the status shows. */
    public StatusTypeEnum getStatusType() {
        return statusType;
    }

    public static AppointStatusEnum getEnumByVal(String val) {
        return Arrays.stream(values()).filter(e -> e.val.equals(val)).findFirst().orElse(null);
    }
}
