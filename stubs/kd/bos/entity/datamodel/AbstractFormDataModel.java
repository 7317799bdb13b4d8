/*
 * Stand-in for the host platform's form data model base; kd.bos.stub.StandInModel extends it. It
 * adds the batch creation of entry rows from a TableValueSetter.
 */
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {

    /** Creates one entry row per row of the setter, with its values. */
    public void batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        for (int i = 0; i < setter.getCount(); i++) {
            int row = createNewEntryRow(entryKey);
            for (int f = 0; f < setter.getFields().length; f++) {
                setValue(setter.getFields()[f], setter.getValue(i, f), row);
            }
        }
    }
}
