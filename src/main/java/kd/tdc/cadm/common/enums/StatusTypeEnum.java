/*
 * The kind of status label a bill header shows: in progress, completed or invalid.
 */
package kd.tdc.cadm.common.enums;

public enum StatusTypeEnum {

    UNDERWAY,
    COMPLETED,
    INVALID
}
