/*
 * The appointment status (appointstatus) of a nomination bill: waiting for appointment.
 */
package kd.tdc.cadm.common.enums.nominate;

public enum AppointStatusEnum {

    WAIT_APPOINT("0");

    private final String val;

    AppointStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
