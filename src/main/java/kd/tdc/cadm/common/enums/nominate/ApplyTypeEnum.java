/*
 * 申请类型：how a nomination is applied for (cadm_nominatebill.applytype).
 */
package kd.tdc.cadm.common.enums.nominate;

public enum ApplyTypeEnum {

    FAST("1");

    private final String val;

    ApplyTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
