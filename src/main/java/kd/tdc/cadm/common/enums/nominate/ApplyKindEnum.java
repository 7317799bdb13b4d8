/*
 * The kind of a nomination bill ("applykind"): an appointment or a dismissal.
 */
package kd.tdc.cadm.common.enums.nominate;

public enum ApplyKindEnum {

    APPOINT("1", "任命"),
    DISMISS("2", "免职");

    private final String number;
    private final String name;

    ApplyKindEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
