/*
 * Small replacement of the sibling app's common form service.
 */
package kd.tdc.tdcs.bussiness.application.formservice;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.ListColumn;

public class FormCommonService {

    /** Makes sure the list shows the column of the given field key, adding it when missing. */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args, String fieldKey) {
        boolean present = args.getListColumns().stream().anyMatch(c -> fieldKey.equals(c.getListFieldKey()));
        if (!present) {
            args.getListColumns().add(new ListColumn(fieldKey));
        }
    }
}
