/*
 * Small replacement of the sibling app's list column service: the employee number column keeps
 * its place among the list's columns (the stand-in list shows the columns as they are).
 */
package kd.tdc.tdcs.bussiness.application.formservice;

import kd.bos.form.events.BeforeCreateListColumnsArgs;

public class FormCommonService {

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args, String empNumberKey) {
        // the stand-in list has no hidden columns to show
    }
}
