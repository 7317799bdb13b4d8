/*
 * Stand-in for the host platform's entity property: a field of an entity type.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataEntityProperty extends IMetadata {

    DynamicObjectType getParent();

    default Object getValue(kd.bos.dataentity.entity.DynamicObject obj) {
        return obj.get(getName());
    }
}
