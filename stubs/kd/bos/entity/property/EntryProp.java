/*
 * Stand-in for the host platform's entry property: a field of an entity that holds an entry.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp implements IDataEntityProperty {

    private final String name;
    private final DynamicObjectType parent;

    public EntryProp(String name, DynamicObjectType parent) {
        this.name = name;
        this.parent = parent;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    /** The type of the entry's rows. */
    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return parent.entryType(name);
    }
}
