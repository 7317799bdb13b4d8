/*
 * The status of a tenure record (tenurestatus): in office, on probation or left.
 */
package kd.tdc.cadm.common.enums.tenure;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;

public enum TenureStatusEnum {
    ASSUME("1", "任职中"),
    PROBATION("2", "试用期"),
    LEAVE("3", "已离任");

    private final String number;
    private final String name;

    TenureStatusEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return ResManager.loadKDString(name, "TenureStatusEnum_" + number, "tdc-cadm-common");
    }

    /** The status with the number, or null. */
    public static TenureStatusEnum getEnumByVal(String number) {
        return Arrays.stream(values()).filter(e -> e.number.equals(number)).findFirst().orElse(null);
    }
}
