/*
 * The status of a brew (deliberation) bill: brewing while candidates are discussed, brew over once
 * it is submitted. Revocation takes a bill back to brewing.
 */
package kd.tdc.cadm.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum BrewStatusEnum {

    /** 酝酿中 */
    BREWING("10", "酝酿中", "BrewStatusEnum_0"),
    /** 已酝酿 */
    BREWOVER("20", "已酝酿", "BrewStatusEnum_1");

    private final String number;
    private final String name;
    private final String resId;

    BrewStatusEnum(String number, String name, String resId) {
        this.number = number;
        this.name = name;
        this.resId = resId;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return ResManager.loadKDString(name, resId, "tdc-cadm-common");
    }

    /** The name of the status with this number, or an empty text for an unknown number. */
    public static String getName(String number) {
        for (BrewStatusEnum status : values()) {
            if (status.number.equals(number)) {
                return status.getName();
            }
        }
        return "";
    }
}
