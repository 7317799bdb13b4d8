/*
 * Appointment statuses of the nomination bill (cadm_nominatebill, field appointstatus).
 */
package kd.tdc.cadm.common.enums.nominate;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;

public enum AppointStatusEnum {
    /** 待任免 */
    WAIT_APPOINT("0", "待任免"),
    /** 任免中 */
    ING_APPOINT("1", "任免中"),
    /** 任免成功 */
    SUCCESS_APPOINT("2", "任免成功"),
    /** 任免终止 */
    TERMINATE_APPOINT("3", "任免终止");

    private final String val;
    private final String name;

    AppointStatusEnum(String val, String name) {
        this.val = val;
        this.name = name;
    }

    public String getVal() {
        return val;
    }

    public String getName() {
        return ResManager.loadKDString(name, "AppointStatusEnum_" + val, "tdc-cadm-common");
    }

    public static AppointStatusEnum getEnumByVal(String val) {
        return Arrays.stream(values()).filter(e -> e.val.equals(val)).findFirst().orElse(null);
    }
}
