/*
 * Tenure (任职) statuses of cadm_tenure.tenurestatus.
 */
package kd.tdc.cadm.common.enums.tenure;

import kd.bos.dataentity.resource.ResManager;

public enum TenureStatusEnum {
    PROBATION("1", "试用期"),
    ASSUME("2", "在任"),
    LEAVE("3", "离任");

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
        // The resource key is built from ordinal(), not from the stored number, so PROBATION ("1")
        // loads key "TenureStatusEnum_0" and LEAVE ("3") loads "TenureStatusEnum_2"; reordering
        // the constants changes which key each name loads, and the Chinese name is the fallback
        // text.
        return ResManager.loadKDString(name, "TenureStatusEnum_" + ordinal(), "tdc-cadm-common");
    }

    /** The constant with the given number, or null. */
    public static TenureStatusEnum getEnumByVal(String number) {
        // A linear scan over the three constants comparing stored numbers; a null or unknown
        // number matches none, since equals(null) is false, and gives null.
        for (TenureStatusEnum value : values()) {
            if (value.number.equals(number)) {
                return value;
            }
        }
        return null;
    }
}
