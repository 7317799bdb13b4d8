/*
 * Stand-in for the host platform's event when a list's filter panel is set up: its quick and
 * common filter columns.
 */
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final List<FilterColumn> fastFilterColumns;
    private final List<FilterColumn> commonFilterColumns;

    public FilterContainerInitArgs(Object source, List<FilterColumn> fastFilterColumns,
                                   List<FilterColumn> commonFilterColumns) {
        super(source);
        this.fastFilterColumns = fastFilterColumns;
        this.commonFilterColumns = commonFilterColumns;
    }

    public List<FilterColumn> getFastFilterColumns() {
        return fastFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }
}
