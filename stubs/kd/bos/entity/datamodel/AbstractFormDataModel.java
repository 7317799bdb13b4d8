/*
 * Stand-in for the host platform's base data model: batch entry rows from a TableValueSetter.
 */
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {

    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] rows = new int[setter.getRows().size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = createNewEntryRow(entryKey);
            Object[] values = setter.getRows().get(i);
            for (int f = 0; f < setter.getFields().size() && f < values.length; f++) {
                getEntryRowEntity(entryKey, rows[i]).set(setter.getFields().get(f), values[f]);
            }
        }
        return rows;
    }
}
