/*
 * The kinds of bill status that choose which status label a page shows: in progress, completed
 * or no longer valid.
 */
package kd.tdc.cadm.common.enums;

public enum StatusTypeEnum {
    UNDERWAY, COMPLETED, INVALID
}
