/*
 * 转正操作：what a confirmation (cadm_positive) decides for a probation tenure.
 */
package kd.tdc.cadm.common.enums.tenure;

public enum PositiveOperateEnum {

    NORMAL("1"),
    ADVANCED("2"),
    DELAY("3"),
    REFUSE("4");

    private final String number;

    PositiveOperateEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
