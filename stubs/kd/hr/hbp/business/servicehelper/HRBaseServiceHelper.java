/*
 * Stand-in for the HR platform's entity service helper, on the stand-in store. query/load return
 * whole objects (copies); queryOriginal* return flat rows with the selected names as keys.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.List;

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
