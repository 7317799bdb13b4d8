/*
 * Stand-in for the host platform's DynamicObject: a property bag keyed by field name. Dotted paths
 * read through references and entries; a reference that holds only its id is filled from the
 * in-memory store the first time another of its fields is read.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.Store;

public class DynamicObject implements java.io.Serializable {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private boolean reference;
    private DynamicObject parent;
    private final DataEntityState state = new DataEntityState();

    public DynamicObject() {
        this(new DynamicObjectType(""));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    /** A reference to the row {@code id} of {@code entity}; its other fields come from the store. */
    public static DynamicObject ref(String entity, Object id) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(entity));
        obj.values.put("id", id);
        obj.reference = true;
        return obj;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public void setPkValue(Object pk) {
        values.put("id", pk);
    }

    public DynamicObject getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public boolean isReference() {
        return reference;
    }

    /** The raw values of this object, for the stand-in host. */
    public Map<String, Object> values() {
        resolve();
        return values;
    }

    public boolean containsProperty(String name) {
        resolve();
        return values.containsKey(name) || type.hasField(name);
    }

    private void resolve() {
        if (reference) {
            reference = false;
            DynamicObject row = Store.get().load(type.getName(), values.get("id"));
            if (row != null) {
                row.values.forEach(values::putIfAbsent);
            }
        }
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        if ("id".equals(name)) {
            return null;
        }
        resolve();
        if (values.containsKey(name)) {
            return values.get(name);
        }
        if (!name.equals(name.toLowerCase())) {
            // property names are case-insensitive, as the host's are
            return get(name.toLowerCase());
        }
        String idOf = name.endsWith("_id") ? name.substring(0, name.length() - 3) : null;
        if (idOf != null && type.refOf(idOf) != null) {
            DynamicObject ref = getDynamicObject(idOf);
            return ref == null ? null : ref.getPkValue();
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            if (head instanceof DynamicObjectCollection) {
                DynamicObjectCollection coll = (DynamicObjectCollection) head;
                return coll.isEmpty() ? null : coll.get(0).get(rest);
            }
            return null;
        }
        String entry = type.entryOf(name);
        if (entry != null) {
            return getDynamicObjectCollection(name);
        }
        // property names are not case sensitive, as on the host
        for (Map.Entry<String, Object> value : values.entrySet()) {
            if (value.getKey().equalsIgnoreCase(name)) {
                return value.getValue();
            }
        }
        return type.isInt(name) ? Integer.valueOf(type.intDefault(name)) : null;
    }

    public Object get(int index) {
        resolve();
        return values.values().toArray()[index];
    }

    public void set(String name, Object value) {
        resolve();
        if (value instanceof Object[] && type.isMulBasedata(name)) {
            // a multi-basedata field set with the ids of its values
            DynamicObjectCollection coll = new MulBasedataDynamicObjectCollection(type.entryType(name), this);
            for (Object id : (Object[]) value) {
                coll.addNew().set("fbasedataid", id);
            }
            value = coll;
        }
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                row.setParent(this);
            }
        }
        if (type.isMulBasedata(name) && (value == null || value instanceof Object[])) {
            DynamicObjectCollection coll = new MulBasedataDynamicObjectCollection(type.entryType(name), this);
            for (Object id : value == null ? new Object[0] : (Object[]) value) {
                coll.addNew().set("fbasedataid", id);
            }
            value = coll;
        }
        if (type.isInt(name) && value instanceof Number) {
            value = ((Number) value).intValue();
        }
        String refEntity = type.refOf(name);
        if (refEntity != null && value != null && !(value instanceof DynamicObject)) {
            value = longOf(value) == 0L ? null : ref(refEntity, longOf(value));
        }
        values.put(name, value);
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject || value == null) {
            return (DynamicObject) value;
        }
        String refEntity = type.refOf(name);
        return ref(refEntity == null ? "" : refEntity, value);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = name.contains(".") ? get(name) : values().get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection coll = type.isMulBasedata(name)
            ? new MulBasedataDynamicObjectCollection(type.entryType(name), this)
            : new DynamicObjectCollection(type.entryType(name), this);
        if (value == null && !name.contains(".")) {
            values.put(name, coll);
        }
        return coll;
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return type.isText(name) ? "" : null;
        }
        if (value instanceof Date) {
            return String.valueOf(value);
        }
        return value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : value.toString();
    }

    public long getLong(String name) {
        return longOf(get(name));
    }

    public int getInt(String name) {
        return (int) longOf(get(name));
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        return value instanceof LocaleString ? (LocaleString) value : new LocaleString(value == null ? null : value.toString());
    }

    public static long longOf(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return longOf(((DynamicObject) value).getPkValue());
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : Long.parseLong(text);
    }

    /** A deep copy: entries are copied, references stay references. */
    public DynamicObject copy() {
        resolve();
        DynamicObject copy = new DynamicObject(type);
        values.forEach((key, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) value;
                DynamicObjectCollection dst = src instanceof MulBasedataDynamicObjectCollection
                    ? new MulBasedataDynamicObjectCollection(src.getDynamicObjectType(), copy)
                    : new DynamicObjectCollection(src.getDynamicObjectType(), copy);
                src.forEach(row -> dst.add(row.copy()));
                value = dst;
            } else if (value instanceof DynamicObject) {
                DynamicObject obj = (DynamicObject) value;
                value = obj.getPkValue() != null && !obj.type.getName().isEmpty()
                    ? ref(obj.type.getName(), obj.getPkValue()) : obj.copy();
            }
            copy.values.put(key, value);
        });
        return copy;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
