/*
 * The status (coopstatus) of a cooperative review record: waiting for the reviewer, processed, or
 * discarded when the review is launched again. Each status has its name and the status type the
 * bill header shows.
 */
package kd.tdc.cadm.common.enums.nominate;

import kd.bos.dataentity.resource.ResManager;
import kd.tdc.cadm.common.enums.StatusTypeEnum;

public enum CoopStatusEnum {

    WAIT("1", "待评议", StatusTypeEnum.UNDERWAY),
    PROCESSED("2", "已评议", StatusTypeEnum.COMPLETED),
    DISCARD("3", "已作废", StatusTypeEnum.INVALID);

    private final String val;
    private final String name;
    private final StatusTypeEnum statusType;

    CoopStatusEnum(String val, String name, StatusTypeEnum statusType) {
        this.val = val;
        this.name = name;
        this.statusType = statusType;
    }

    public String getVal() {
        return val;
    }

    public String getName() {
        return ResManager.loadKDString(name, "CoopStatusEnum_" + val, "tdc-cadm-common");
    }

    /** The name of the header's status type (UNDERWAY, COMPLETED or INVALID). */
    public String getStatusType() {
        return statusType.name();
    }

    /** The status with the value, or null. */
    public static CoopStatusEnum getEnumByVal(String val) {
        for (CoopStatusEnum status : values()) {
            if (status.val.equals(val)) {
                return status;
            }
        }
        return null;
    }
}
