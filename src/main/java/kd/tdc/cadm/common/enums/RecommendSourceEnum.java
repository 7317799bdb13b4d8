/*
 * Where a recommendation of a nomination comes from: a referrer ("10") or a department ("20").
 */
package kd.tdc.cadm.common.enums;

public enum RecommendSourceEnum {
    PERSON("10"),
    DEPT("20");

    private final String number;

    RecommendSourceEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
