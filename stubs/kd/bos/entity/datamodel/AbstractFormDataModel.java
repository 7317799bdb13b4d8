/*
 * Stand-in for the host platform's form data model base; kd.bos.stub.StandInModel extends it.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public abstract class AbstractFormDataModel implements IDataModel {

    /** Adds one entry row per row of the setter, with its values; returns the new row indexes. */
    public abstract int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter);

    /** The rows of an entry. */
    public DynamicObjectCollection getEntityEntity(String entryKey) {
        return getEntryEntity(entryKey);
    }
}
