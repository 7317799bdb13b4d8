/*
 * Stand-in for the host platform's event before a base data lookup opens: the field, where it
 * was opened from, the filters the plug-ins add, and cancel.
 */
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String fieldKey;
    private final String sourceMethod;
    private final List<QFilter> customQFilters = new ArrayList<>();
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, String fieldKey, String sourceMethod) {
        super(source);
        this.fieldKey = fieldKey;
        this.sourceMethod = sourceMethod;
    }

    public IDataEntityProperty getProperty() {
        return new DynamicObjectType("").getProperty(fieldKey);
    }

    public String getSourceMethod() {
        return sourceMethod;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
