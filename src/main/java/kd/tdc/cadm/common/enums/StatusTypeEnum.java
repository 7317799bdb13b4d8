/*
 * The kind of a bill status, which picks the status label of the bill header: in progress,
 * completed or invalid.
 */
package kd.tdc.cadm.common.enums;

public enum StatusTypeEnum {
    UNDERWAY, COMPLETED, INVALID
}
