/*
 * The nomination status of a nomination or dismissal bill (nominatestatus): its value and display
 * name.
 */
package kd.tdc.cadm.common.enums.nominate;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;

public enum NominateStatusEnum {
    WAIT_NOMINATE("1", "待提名"),
    ING_NOMINATE("2", "提名中"),
    RESUBMIT_NOMINATE("3", "再提名"),
    SUCCESS_NOMINATE("4", "已提名");

    private final String val;
    private final String name;

    NominateStatusEnum(String val, String name) {
        this.val = val;
        this.name = name;
    }

    public String getVal() {
        return val;
    }

    public String getName() {
        return ResManager.loadKDString(name, "NominateStatusEnum_" + val, "tdc-cadm-common");
    }

    /** The status with the value, or null. */
    public static NominateStatusEnum getEnumByVal(String val) {
        return Arrays.stream(values()).filter(e -> e.val.equals(val)).findFirst().orElse(null);
    }
}
