/*
 * Kinds of appointment application: the normal flow, or the fast one.
 */
package kd.tdc.cadm.common.enums.nominate;

public enum ApplyTypeEnum {
    /** 正常申请 */
    NORMAL("0"),
    /** 快速申请 */
    FAST("1");

    private final String val;

    ApplyTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
