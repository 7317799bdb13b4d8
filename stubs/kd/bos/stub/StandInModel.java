/*
 * Part of the host stand-in: the data model of an open form. It holds the form's data entity, sets
 * values (a reference set by id gets the referenced object from the store), and fires
 * propertyChanged to the plug-ins on a real change, never between beginInit and endInit.
 */
package kd.bos.stub;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class StandInModel extends AbstractFormDataModel {

    private final StandInView view;
    private final DynamicObjectType type;
    private DynamicObject data;
    private int initDepth;
    private boolean changed;
    private boolean loaded;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public StandInModel(StandInView view, String entity) {
        this.view = view;
        this.type = new DynamicObjectType(entity);
        this.data = new DynamicObject(type);
    }

    @Override
    public void createNewData() {
        data = new DynamicObject(type);
        changed = false;
    }

    @Override
    public void load(Object pk) {
        DynamicObject row = Store.get().load(type.getName(), pk);
        data = row == null ? new DynamicObject(type) : row;
        loaded = row != null;
        changed = false;
    }

    @Override
    public boolean isDataLoaded() {
        return loaded;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * This stub ignores includeEntry and always returns the same entity with its entry rows,
     * whereas the host platform uses the flag to choose whether entry rows are included.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The entry that holds the field, or null for a header field. */
    private String entryOf(String key) {
        if (type.hasField(key)) {
            return null;
        }
        for (Object prop : type.getProperties()) {
            String name = ((kd.bos.dataentity.metadata.IMetadata) prop).getName();
            if (type.entryOf(name) != null && type.entryType(name).hasField(key)) {
                return name;
            }
        }
        return null;
    }

    private DynamicObject target(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
        int index = row < 0 ? getEntryCurrentRowIndex(entry) : row;
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject target = target(key, row);
        if (target == null) {
            return null;
        }
        Object value = target.get(key);
        return value instanceof DynamicObject ? target.getDynamicObject(key) : value;
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject target = target(key, row);
        if (target == null) {
            return;
        }
        Object old = target.get(key);
        target.set(key, value);
        Object now = target.get(key);
        if (same(old, now)) {
            return;
        }
        data.getDataEntityState().setBizChanged(key, true);
        if (initDepth == 0) {
            int index = entryOf(key) == null ? 0 : (row < 0 ? getEntryCurrentRowIndex(entryOf(key)) : row);
            view.firePropertyChanged(new PropertyChangedArgs(target.getDataEntityType().getProperty(key),
                new ChangeData[]{new ChangeData(index, target, old, now)}));
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return Objects.equals(a, b) || (a == null && "".equals(b)) || ("".equals(a) && b == null);
    }

    @Override
    public void setItemValueByID(String key, Object id) {
        setValue(key, id);
    }

    @Override
    public void setItemValueByID(String key, Object id, int row) {
        setValue(key, id, row);
    }

    @Override
    public void setItemValueByNumber(String key, String number) {
        String entity = type.refOf(key);
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("number", "=", number);
        Store.get().query(entity, new kd.bos.orm.query.QFilter[]{filter}, null).stream().findFirst()
            .ifPresent(row -> setValue(key, row.getPkValue()));
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, getEntryEntity(entryKey).isEmpty() ? -1 : 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        Store.renumber(rows);
        data.getDataEntityState().setBizChanged(entryKey, true);
        view.fireAfterAddRow(new kd.bos.entity.datamodel.events.AfterAddRowEventArgs(this, entryKey, rows.size() - 1));
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] rows = new int[setter.getRows().size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = createNewEntryRow(entryKey);
            for (int f = 0; f < setter.getFields().size() && f < setter.getRows().get(i).length; f++) {
                if ("id".equals(setter.getFields().get(f))) {
                    getEntryRowEntity(entryKey, rows[i]).setPkValue(setter.getRows().get(i)[f]);
                } else {
                    setValue(setter.getFields().get(f), setter.getRows().get(i)[f], rows[i]);
                }
            }
        }
        return rows;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        if (!getEntryEntity(entryKey).isEmpty()) {
            getEntryEntity(entryKey).clear();
            data.getDataEntityState().setBizChanged(entryKey, true);
        }
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[]{row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        if (view.fireBeforeDeleteRow(entryKey, rows)) {
            return;
        }
        DynamicObjectCollection coll = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < coll.size()) {
                coll.remove(sorted[i]);
                data.getDataEntityState().setBizChanged(entryKey, true);
            }
        }
        Store.renumber(coll);
    }

    @Override
    public void moveEntryRowDown(String entryKey, int[] rows) {
        DynamicObjectCollection coll = getEntryEntity(entryKey);
        for (int i = rows.length - 1; i >= 0; i--) {
            int row = rows[i];
            if (row >= 0 && row < coll.size() - 1) {
                coll.add(row + 1, coll.remove(row));
            }
        }
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
        if (!changed) {
            data.getDataEntityState().setBizChanged(false);
        }
    }

    @Override
    public boolean getDataChanged() {
        return changed || data.getDataEntityState().isBizChanged();
    }

    @Override
    public String getChangeDesc() {
        return getDataChanged() ? String.valueOf(data) : null;
    }

    @Override
    public void updateCache() {
        // the model lives in memory for the life of the view: nothing to write back
    }

    @Override
    public void addDataModelChangeListener(Object listener) {
        view.addModelListener(listener);
    }
}
