/*
 * The appointment status ("appointstatus") of a nomination bill.
 */
package kd.tdc.cadm.common.enums.nominate;

public enum AppointStatusEnum {

    WAIT_APPOINT("10", "待任命"),
    ING_APPOINT("20", "任命中"),
    SUCCESS_APPOINT("30", "任命成功"),
    TERMINATE_APPOINT("40", "任命终止");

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
        return name;
    }

    /** The status with the value, or null. */
    public static AppointStatusEnum getEnumByVal(String val) {
        for (AppointStatusEnum status : values()) {
            if (status.val.equals(val)) {
                return status;
            }
        }
        return null;
    }
}
