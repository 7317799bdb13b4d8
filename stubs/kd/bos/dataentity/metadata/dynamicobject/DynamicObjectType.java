/*
 * Stand-in for the host platform's entity type: a name, and the fields that the form metadata
 * (src/main/resources/forms.json) gives for that entity: plain fields, references, multi-basedata
 * fields and entries.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.stub.FormMeta;

public class DynamicObjectType implements java.io.Serializable {

    private final String name;
    private final Map<String, Object> fields;
    private final Map<String, Object> registered = new java.util.LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this(name, FormMeta.fieldsOf(name));
    }

    public DynamicObjectType(String name, Map<String, Object> fields) {
        this.name = name;
        this.fields = fields == null ? Collections.emptyMap() : fields;
    }

    public String getName() {
        return name;
    }

    public String getExtendName() {
        return name;
    }

    public boolean hasField(String field) {
        return fields.containsKey(field) || registered.containsKey(field);
    }

    /** The entity a reference field points to, or null. */
    public String refOf(String field) {
        Object spec = fields.get(field);
        return spec instanceof String && !((String) spec).isEmpty() && !((String) spec).startsWith("*")
            && !((String) spec).startsWith(":") ? (String) spec : null;
    }

    /** An integer field (":int", or ":int=N" with default N): its value is an Integer. */
    public boolean isInt(String field) {
        return fields.get(field) instanceof String && ((String) fields.get(field)).startsWith(":int");
    }

    /** The default of an integer field, 0 unless its spec gives one. */
    public int intDefault(String field) {
        String spec = (String) fields.get(field);
        return spec.startsWith(":int=") ? Integer.parseInt(spec.substring(5)) : 0;
    }

    /** A plain field ("" in forms.json), taken as text: unset, it reads "" as a text field does on the host. */
    public boolean isText(String field) {
        return "".equals(fields.get(field));
    }

    public boolean isMulBasedata(String field) {
        Object spec = fields.get(field);
        return spec instanceof String && ((String) spec).startsWith("*");
    }

    /** The field's name when it is an entry or multi-basedata field, else null. */
    public String entryOf(String field) {
        Object spec = fields.get(field);
        return spec instanceof Map || isMulBasedata(field) ? field : null;
    }

    @SuppressWarnings("unchecked")
    public DynamicObjectType entryType(String field) {
        Object spec = fields.get(field);
        if (spec instanceof Map) {
            // an entry's rows are of a type named by the entry key, as on the host
            return new DynamicObjectType(field, (Map<String, Object>) spec);
        }
        if (isMulBasedata(field)) {
            return new DynamicObjectType(name + "." + field,
                Collections.singletonMap("fbasedataid", ((String) spec).substring(1)));
        }
        return new DynamicObjectType(name + "." + field, null);
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection props = new DataEntityPropertyCollection();
        props.add(property("id"));
        fields.keySet().stream().filter(f -> !"id".equals(f)).forEach(f -> props.add(property(f)));
        registered.keySet().forEach(f -> props.add(property(f)));
        return props;
    }

    /** Adds a plain property at run time. */
    public void registerProperty(String field, Class<?> type, Object defaultValue, boolean readOnly) {
        registered.put(field, defaultValue);
    }

    public IDataEntityProperty getProperty(String field) {
        return property(field);
    }

    private IDataEntityProperty property(String field) {
        DynamicObjectType owner = this;
        if (fields.get(field) instanceof Map) {
            return new kd.bos.entity.property.EntryProp(field, owner);
        }
        return new IDataEntityProperty() {
            @Override
            public String getName() {
                return field;
            }

            @Override
            public DynamicObjectType getParent() {
                return owner;
            }
        };
    }
}
