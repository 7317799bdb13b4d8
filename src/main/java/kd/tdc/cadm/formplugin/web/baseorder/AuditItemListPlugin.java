/*
 * Freezes list columns in order, from the first up to and including the column whose field key is
 * "name", so they stay in view when the list scrolls horizontally; if no column has that key,
 * every column is frozen.
 */
package kd.tdc.cadm.formplugin.web.baseorder;

import java.util.List;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;

public final class AuditItemListPlugin extends HRCoreBaseList {

    /**
     * 列表字段名称
     */
    private static final String LIST_FIELD_NAME = "name";

    @Override
    public void beforeCreateListColumns(final BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);

        final List<IListColumn> columns = args.getListColumns();

        // 固定名称列及其之前的列
        for (final IListColumn column : columns) {
            column.setFixed(true);
            // The check comes after setFixed, which is why the "name" column itself is frozen too.
            if (LIST_FIELD_NAME.equals(column.getListFieldKey())) {
                break;
            }
        }
    }

}
