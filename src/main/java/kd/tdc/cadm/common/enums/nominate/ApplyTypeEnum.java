/*
 * The apply type (applytype) of a nomination bill: the fast process.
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
