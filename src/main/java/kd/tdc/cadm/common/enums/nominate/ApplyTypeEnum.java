/*
 * The apply type of a nomination or dismissal bill (applytype): normal ("0") or fast ("1").
 */
package kd.tdc.cadm.common.enums.nominate;

public enum ApplyTypeEnum {
    NORMAL("0"),
    FAST("1");

    private final String val;

    ApplyTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
