/*
 * The apply kind of a bill of cadm_nominatebill (applykind): appointment ("1") or dismissal ("2").
 */
package kd.tdc.cadm.common.enums.nominate;

public enum ApplyKindEnum {
    APPOINT("1"),
    DISMISS("2");

    private final String number;

    ApplyKindEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
