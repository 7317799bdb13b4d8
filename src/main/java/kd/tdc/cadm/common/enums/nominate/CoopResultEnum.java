/*
 * The result (revresult) a cooperating reviewer gives: agree, disagree or defer. The review bill
 * counts agree by its number "1".
 */
package kd.tdc.cadm.common.enums.nominate;

public enum CoopResultEnum {

    AGREE("1"),
    DISAGREE("2"),
    SLOW("3");

    private final String number;

    CoopResultEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
