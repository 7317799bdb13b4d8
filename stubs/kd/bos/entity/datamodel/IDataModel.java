/*
 * Stand-in for the host platform's data model of a form, as the plug-ins use it;
 * kd.bos.stub.StandInModel implements it.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataModel {

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    DynamicObjectType getDataEntityType();

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    void setItemValueByID(String key, Object id);

    void setItemValueByID(String key, Object id, int row);

    void setItemValueByNumber(String key, String number);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    int createNewEntryRow(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    void deleteEntryData(String entryKey);

    void deleteEntryRow(String entryKey, int row);

    void deleteEntryRows(String entryKey, int[] rows);

    void moveEntryRowDown(String entryKey, int[] rows);

    default void moveEntryRowDown(String entryKey, int row) {
        moveEntryRowDown(entryKey, new int[]{row});
    }

    void beginInit();

    void endInit();

    boolean isDataLoaded();

    void setDataChanged(boolean changed);

    boolean getDataChanged();

    String getChangeDesc();

    void updateCache();

    void createNewData();

    void load(Object pk);

    void addDataModelChangeListener(Object listener);
}
