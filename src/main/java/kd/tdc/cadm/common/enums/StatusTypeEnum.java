/*
 * Kinds of bill status, which pick the status label of the bill header: under way, completed,
 * invalid.
 */
package kd.tdc.cadm.common.enums;

public enum StatusTypeEnum {
    /** 进行中 */
    UNDERWAY,
    /** 已完成 */
    COMPLETED,
    /** 已失效 */
    INVALID
}
