/*
 * Replacement for the sibling app's shared list form service (temporary in the review area until
 * the issue area's version lands).
 */
package kd.tdc.tdcs.bussiness.application.formservice;

import kd.bos.form.events.BeforeCreateListColumnsArgs;

public class FormCommonService {

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args, String empNumberField) {
    }
}
