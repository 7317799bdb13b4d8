/*
 * The items on which a brew candidate is matched against the requirements of the brewed position
 * or job, in the order they are shown.
 */
package kd.tdc.cadm.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum BrewPersonPositionMatchEnum {

    /** 学历 */
    DIPLOMA("diploma", "学历", "BrewPersonPositionMatchEnum_0"),
    /** 年龄 */
    AGE("age", "年龄", "BrewPersonPositionMatchEnum_1"),
    /** 知识 */
    KNOWLEDGE("knowledge", "知识", "BrewPersonPositionMatchEnum_2"),
    /** 技能 */
    SKILL("skill", "技能", "BrewPersonPositionMatchEnum_3"),
    /** 能力 */
    ABILITY("ability", "能力", "BrewPersonPositionMatchEnum_4"),
    /** 经验 */
    EXPERIENCE("experience", "经验", "BrewPersonPositionMatchEnum_5");

    private final String number;
    private final String name;
    private final String resId;

    BrewPersonPositionMatchEnum(String number, String name, String resId) {
        this.number = number;
        this.name = name;
        this.resId = resId;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return ResManager.loadKDString(name, resId, "tdc-cadm-common");
    }
}
