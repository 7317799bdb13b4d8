/*
 * Part of the host stand-in: the one in-memory store, keyed by entity id, that sits behind every
 * service helper. Rows are kept as DynamicObjects; readers get copies, writers store copies. Ids are
 * generated. A JSON seed file ({"entity": [{field: value, ...}]}) fills it.
 */
package kd.bos.stub;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Store {

    private static final Store INSTANCE = new Store();

    private final Map<String, Map<Long, DynamicObject>> tables = new LinkedHashMap<>();
    private final List<String> changes = new ArrayList<>();
    private final AtomicLong ids = new AtomicLong(100000L);

    private Store() {
    }

    public static Store get() {
        return INSTANCE;
    }

    /** Empties the store, and forgets the operation rules registered on its data. */
    public synchronized void clear() {
        tables.clear();
        changes.clear();
        Operations.clearValidators();
    }

    /** Forgets the changes so far, so that changes() tells only what came after. */
    public synchronized void clearChanges() {
        changes.clear();
    }

    public long nextId() {
        return ids.incrementAndGet();
    }

    /** What was saved or deleted since the last clear, one line each. */
    public synchronized List<String> changes() {
        return new ArrayList<>(changes);
    }

    private Map<Long, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** The stored row itself, or null. */
    public synchronized DynamicObject row(String entity, Object id) {
        Map<Long, DynamicObject> table = tables.get(entity);
        return table == null || id == null ? null : table.get(DynamicObject.longOf(id));
    }

    public synchronized DynamicObject load(String entity, Object id) {
        DynamicObject row = row(entity, id);
        return row == null ? null : row.copy();
    }

    /** Copies of the rows that match every filter, ordered by "field [asc|desc], ...". */
    public synchronized List<DynamicObject> query(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            DynamicObject copy = row.copy();
            if (QFilter.matchAll(filters, copy)) {
                rows.add(copy);
            }
        }
        sort(rows, orderBy);
        return rows;
    }

    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String field = words[0];
            Comparator<DynamicObject> one = (a, b) -> QFilter.compare(a.get(field), b.get(field));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                one = one.reversed();
            }
            order = order == null ? one : order.thenComparing(one);
        }
        rows.sort(order);
    }

    /** Stores a copy of the object under its entity, giving it and its entry rows ids; returns its id. */
    public synchronized Object save(DynamicObject obj) {
        String entity = obj.getDynamicObjectType().getName();
        assignIds(obj);
        table(entity).put(DynamicObject.longOf(obj.getPkValue()), obj.copy());
        changes.add("saved " + entity + " " + obj.getPkValue());
        return obj.getPkValue();
    }

    private void assignIds(DynamicObject obj) {
        if (DynamicObject.longOf(obj.getPkValue()) == 0L) {
            obj.setPkValue(nextId());
        }
        for (Object value : obj.values().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(this::assignIds);
                renumber((DynamicObjectCollection) value);
            }
        }
    }

    /** Numbers the rows of an entry that has a "seq" field 1, 2, ... in their order, as the host does. */
    public static void renumber(DynamicObjectCollection rows) {
        if (rows.getDynamicObjectType().hasField("seq")) {
            for (int i = 0; i < rows.size(); i++) {
                rows.get(i).set("seq", (long) (i + 1));
            }
        }
    }

    public synchronized int delete(String entity, Object... ids) {
        int count = 0;
        for (Object id : ids) {
            if (table(entity).remove(DynamicObject.longOf(id)) != null) {
                changes.add("deleted " + entity + " " + id);
                count++;
            }
        }
        return count;
    }

    /**
     * Flat rows with the selected names as keys ("x.id" and a reference x also as "x_id", "a as b" as "b"). A field
     * read through an entry or multi-basedata collection gives one row per element of it.
     */
    public static DynamicObjectCollection flat(List<DynamicObject> objects, String fields, QFilter[] filters) {
        List<String[]> selected = Arrays.stream(fields.split(",")).map(String::trim).filter(f -> !f.isEmpty())
            .map(f -> f.split("(?i)\\s+as\\s+")).collect(Collectors.toList());
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject obj : objects) {
            String coll = null;
            for (String[] field : selected) {
                coll = coll == null ? collectionPrefix(obj, field[0]) : coll;
            }
            List<DynamicObject> views = new ArrayList<>();
            if (coll == null || obj.getDynamicObjectCollection(coll).isEmpty()) {
                views.add(obj);
            } else {
                for (DynamicObject element : obj.getDynamicObjectCollection(coll)) {
                    DynamicObject view = new DynamicObject(obj.getDynamicObjectType());
                    view.values().putAll(obj.values());
                    DynamicObjectCollection single = new DynamicObjectCollection(element.getDynamicObjectType(), null);
                    single.add(element);
                    view.values().put(coll, single);
                    if (QFilter.matchAll(filters, view)) {
                        views.add(view);
                    }
                }
            }
            for (DynamicObject view : views) {
                List<List<Object>> values = new ArrayList<>();
                int count = 1;
                for (String[] field : selected) {
                    List<Object> found = new ArrayList<>();
                    collect(view, field[0], found);
                    values.add(found);
                    count = Math.max(count, found.size());
                }
                for (int i = 0; i < count; i++) {
                    DynamicObject row = new DynamicObject(new DynamicObjectType(obj.getDynamicObjectType().getName(), null));
                    for (int f = 0; f < selected.size(); f++) {
                        List<Object> found = values.get(f);
                        Object value = found.size() == count ? found.get(i) : (found.isEmpty() ? null : found.get(0));
                        String key = selected.get(f).length > 1 ? selected.get(f)[1] : selected.get(f)[0];
                        row.values().put(key, value);
                        row.values().put(key.replace('.', '_'), value);
                        if (obj.getDynamicObjectType().refOf(key) != null) {
                            row.values().put(key + "_id", value);
                        }
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /** Every value a path reaches through references, entries and multi-basedata rows ("x_id" is "x.id"): a query field's values, and what a QFilter compares. */
    public static void collect(Object obj, String path, List<Object> out) {
        if (obj instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) obj).forEach(row -> collect(row, path, out));
            return;
        }
        if (!(obj instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject row = (DynamicObject) obj;
        if (row.values().containsKey(path)) {
            emit(row.values().get(path), out);
            return;
        }
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        String rest = dot < 0 ? null : path.substring(dot + 1);
        if (head.endsWith("_id") && !row.containsProperty(head)) {
            rest = rest == null ? "id" : "id." + rest;
            head = head.substring(0, head.length() - 3);
        }
        if (!row.containsProperty(head) && row.containsProperty("fbasedataid")) {
            collect(row.getDynamicObject("fbasedataid"), path, out);
            return;
        }
        Object value = row.get(head);
        if (rest == null) {
            emit(value, out);
        } else if (value == null) {
            out.add(null);
        } else {
            collect(value, rest, out);
        }
    }

    private static void emit(Object value, List<Object> out) {
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).forEach(row -> emit(row, out));
        } else if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            out.add(obj.values().containsKey("fbasedataid") ? DynamicObject.longOf(obj.get("fbasedataid")) : obj.getPkValue());
        } else {
            out.add(value);
        }
    }

    private static String collectionPrefix(DynamicObject obj, String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return null;
        }
        String head = path.substring(0, dot);
        return obj.getDynamicObjectType().entryOf(head) != null || obj.values().get(head) instanceof DynamicObjectCollection
            ? head : null;
    }

    /** Loads a JSON seed: {"entity": [{field: value, ...}, ...], ...}. */
    public synchronized void loadSeed(String json) {
        JSONObject seed = JSON.parseObject(json);
        for (String entity : seed.keySet()) {
            JSONArray rows = seed.getJSONArray(entity);
            for (int i = 0; i < rows.size(); i++) {
                save(fromJson(new DynamicObjectType(entity), rows.getJSONObject(i)));
            }
        }
    }

    public static DynamicObject fromJson(DynamicObjectType type, Map<String, Object> json) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            obj.set(e.getKey(), fromJsonValue(obj, e.getKey(), e.getValue()));
        }
        return obj;
    }

    @SuppressWarnings("unchecked")
    private static Object fromJsonValue(DynamicObject owner, String field, Object value) {
        DynamicObjectType type = owner.getDynamicObjectType();
        if (value instanceof JSONArray) {
            DynamicObjectCollection coll = owner.getDynamicObjectCollection(field);
            for (Object item : (JSONArray) value) {
                if (item instanceof Map) {
                    coll.add(fromJson(coll.getDynamicObjectType(), (Map<String, Object>) item));
                } else {
                    DynamicObject row = new DynamicObject(coll.getDynamicObjectType());
                    row.set("fbasedataid", item);
                    coll.add(row);
                }
            }
            return coll;
        }
        if (value instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) value;
            String entity = type.refOf(field) != null ? type.refOf(field) : String.valueOf(map.getOrDefault("$entity", ""));
            return DynamicObject.ref(entity, DynamicObject.longOf(map.get("id")));
        }
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (value instanceof BigDecimal && ((BigDecimal) value).scale() <= 0) {
            return ((BigDecimal) value).longValue();
        }
        if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            String text = (String) value;
            try {
                return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
            } catch (ParseException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return value;
    }

    /** A copy of every table, for a transaction to put back on rollback. */
    public synchronized Object snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new LinkedHashMap<>();
        tables.forEach((entity, rows) -> {
            Map<Long, DynamicObject> table = new LinkedHashMap<>();
            rows.forEach((id, row) -> table.put(id, row.copy()));
            copy.put(entity, table);
        });
        return copy;
    }

    @SuppressWarnings("unchecked")
    public synchronized void restore(Object snapshot) {
        tables.clear();
        tables.putAll((Map<String, Map<Long, DynamicObject>>) snapshot);
        changes.add("rolled back");
    }
}
