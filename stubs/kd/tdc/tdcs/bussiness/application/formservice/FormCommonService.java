/*
 * Small replacement of the sibling app's common form service: list columns are frozen from the
 * first up to and including the column with the given field key.
 */
package kd.tdc.tdcs.bussiness.application.formservice;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;

public class FormCommonService {

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args, String lastFixedKey) {
        for (IListColumn column : args.getListColumns()) {
            column.setFixed(true);
            if (lastFixedKey.equals(column.getListFieldKey())) {
                break;
            }
        }
    }
}
