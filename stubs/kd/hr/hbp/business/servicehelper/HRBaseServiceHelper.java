/*
 * Stand-in for the HR platform's entity service helper, on the stand-in store. query/load return
 * whole objects (copies); queryOriginal* return flat rows with the selected names as keys; loadOne
 * loads only the selected fields (a dotted path keeps only that part of the referenced object).
 */
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(new DynamicObjectType(entityName));
    }

    private static QFilter[] of(QFilter filter) {
        return filter == null ? new QFilter[0] : new QFilter[]{filter};
    }

    private static QFilter[] pk(Object pk) {
        return new QFilter[]{new QFilter("id", "=", DynamicObject.longOf(pk))};
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return query(fields, filters, null);
    }

    /**
     * The field list is ignored in this stub: every matching row comes back whole, with all its
     * stored fields. The platform helper loads only the selected properties.
     */
    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy) {
        return Store.get().query(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy, int top) {
        DynamicObject[] rows = query(fields, filters, orderBy);
        return top >= 0 && rows.length > top ? Arrays.copyOf(rows, top) : rows;
    }

    public DynamicObject[] query(QFilter[] filters) {
        return query("", filters);
    }

    /**
     * The field list is ignored here too, so the row is loaded whole. The platform helper returns
     * only the selected properties.
     */
    public DynamicObject queryOne(String fields, Object pk) {
        return Store.get().load(entityName, pk);
    }

    public DynamicObject queryOne(String fields, QFilter[] filters) {
        DynamicObject[] rows = query(fields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject queryOne(String fields, QFilter filter) {
        return queryOne(fields, of(filter));
    }

    public DynamicObject queryOne(Object pk) {
        return queryOne("", pk);
    }

    /** The row with only the selected fields, or null. */
    public DynamicObject loadOne(String fields, Object pk) {
        DynamicObject row = Store.get().load(entityName, pk);
        if (row == null) {
            return null;
        }
        Set<DynamicObject> parts = Collections.newSetFromMap(new IdentityHashMap<>());
        DynamicObject out = part(row, parts);
        Arrays.stream(fields.split(",")).map(String::trim).filter(f -> !f.isEmpty())
            .forEach(field -> copy(row, out, field, parts));
        return out;
    }

    private static DynamicObject part(DynamicObject of, Set<DynamicObject> parts) {
        DynamicObject part = new DynamicObject(of.getDynamicObjectType());
        part.values().put("id", of.getPkValue());
        parts.add(part);
        return part;
    }

    private static void copy(DynamicObject src, DynamicObject dst, String path, Set<DynamicObject> parts) {
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        Object value = src.get(head);
        Object existing = dst.values().get(head);
        if (dot < 0 || !(value instanceof DynamicObject)) {
            if (existing == null || parts.contains(existing)) {
                dst.values().put(head, value);
            }
            return;
        }
        if (existing == null) {
            existing = part((DynamicObject) value, parts);
            dst.values().put(head, existing);
        }
        if (parts.contains(existing)) {
            copy((DynamicObject) value, (DynamicObject) existing, path.substring(dot + 1), parts);
        }
    }

    public DynamicObject loadSingle(Object pk) {
        return queryOne("", pk);
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        return queryOne("", filters);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return queryOne("", of(filter));
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query("", filters);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return query("", new QFilter[]{new QFilter("id", "in", Arrays.asList(pks))});
    }

    public DynamicObject[] queryOriginalArray(String fields, QFilter[] filters) {
        return queryOriginalArray(fields, filters, null);
    }

    public DynamicObject[] queryOriginalArray(String fields, QFilter[] filters, String orderBy) {
        return queryOriginalCollection(fields, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters) {
        return queryOriginalCollection(fields, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = Store.get().query(entityName, filters, null);
        DynamicObjectCollection flat = Store.flat(rows, fields, filters);
        Store.sort(flat, orderBy);
        return flat;
    }

    public DynamicObject queryOriginalOne(String fields, QFilter[] filters) {
        DynamicObject[] rows = queryOriginalArray(fields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject queryOriginalOne(String fields, Object pk) {
        return queryOriginalOne(fields, pk(pk));
    }

    public boolean isExists(QFilter[] filters) {
        return !Store.get().query(entityName, filters, null).isEmpty();
    }

    public boolean isExists(QFilter filter) {
        return isExists(of(filter));
    }

    public boolean isExists(Object pk) {
        return Store.get().row(entityName, pk) != null;
    }

    public int count(QFilter[] filters) {
        return Store.get().query(entityName, filters, null).size();
    }

    public Object saveOne(DynamicObject obj) {
        return Store.get().save(obj);
    }

    public Object[] save(DynamicObject[] objs) {
        return Arrays.stream(objs).map(Store.get()::save).toArray();
    }

    public void save(DynamicObjectCollection objs) {
        objs.forEach(Store.get()::save);
    }

    public void updateOne(DynamicObject obj) {
        Store.get().save(obj);
    }

    public void update(DynamicObject[] objs) {
        save(objs);
    }

    public void delete(Object pk) {
        Store.get().delete(entityName, pk);
    }

    public void delete(Object[] pks) {
        Store.get().delete(entityName, pks);
    }

    public void deleteByFilter(QFilter[] filters) {
        Store.get().query(entityName, filters, null).forEach(row -> Store.get().delete(entityName, row.getPkValue()));
    }
}
