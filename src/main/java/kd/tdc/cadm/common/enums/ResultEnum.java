/*
 * Opinions a handler gives on an appointment step: agree or disagree.
 */
package kd.tdc.cadm.common.enums;

public enum ResultEnum {
    /** 同意 */
    AGREE("1"),
    /** 不同意 */
    DISAGREE("0");

    private final String number;

    ResultEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
