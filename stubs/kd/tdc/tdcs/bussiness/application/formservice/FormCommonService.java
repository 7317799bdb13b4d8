/*
 * Small replacement of the sibling app's common form service.
 */
package kd.tdc.tdcs.bussiness.application.formservice;

import kd.bos.entity.datamodel.IDataModel;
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

    /** Keeps the fields out of the host's data-changed check when the page closes. */
    public void setPropertyNotDataChanged(IDataModel model, String... fieldKeys) {
        for (String key : fieldKeys) {
            model.getDataEntity().getDataEntityState().setBizChanged(key, false);
        }
    }
}
