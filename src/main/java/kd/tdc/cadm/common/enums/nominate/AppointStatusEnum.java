/*
 * 任免状态：the appointment status of a nomination (cadm_nominatebill.appointstatus).
 */
package kd.tdc.cadm.common.enums.nominate;

public enum AppointStatusEnum {

    WAIT_APPOINT("1");

    private final String val;

    AppointStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
