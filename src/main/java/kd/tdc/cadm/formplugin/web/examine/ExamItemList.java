/*
 * Declares an empty class with no fields or methods.
 */
package kd.tdc.cadm.formplugin.web.examine;

public class ExamItemList {
}
