/*
 * Stand-in for the HR platform's data service of one entity, over the stand-in store. Loads and
 * queries give objects holding only the selected fields (a dotted path keeps only that part of
 * the referenced object; a bare reference stays whole); queryOriginalArray gives flat rows.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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

    /** The row with the selected fields, or null. */
    public DynamicObject loadOne(String selectFields, Object pk) {
        DynamicObject row = Store.get().load(entityName, pk);
        return row == null ? null : select(row, selectFields);
    }

    /** The matching rows with the selected fields, ordered. */
    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return Store.get().query(entityName, filters, orderBy).stream().map(row -> select(row, selectFields))
            .toArray(DynamicObject[]::new);
    }

    /** The matching rows as flat rows keyed by the selected names. */
    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = Store.get().query(entityName, filters, null);
        DynamicObjectCollection flat = Store.flat(rows, selectFields, filters);
        return flat.toArray(new DynamicObject[0]);
    }

    private static DynamicObject select(DynamicObject row, String selectFields) {
        Set<DynamicObject> parts = Collections.newSetFromMap(new IdentityHashMap<>());
        DynamicObject out = part(row, parts);
        for (String field : selectFields.split(",")) {
            if (!field.trim().isEmpty()) {
                copy(row, out, field.trim(), parts);
            }
        }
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
}
