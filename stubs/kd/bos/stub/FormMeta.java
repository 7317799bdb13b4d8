/*
 * Part of the host stand-in: reads the project's form metadata, src/main/resources/forms.json. Per
 * form id: its kind, entity, plug-in classes in order, controls (key to control type),
 * operations, the defaults of a new record and, for a list, its quick and common filter columns
 * ("fastfilter", "commonfilter") and the operations that need selected rows ("needrows"); per
 * entity: its fields ("" plain, ":int" or ":int=N" an integer, "entity" a reference, "*entity" a
 * multi-basedata field, an object an entry with its own fields).
 */
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public final class FormMeta {

    private static JSONObject root;

    private FormMeta() {
    }

    private static synchronized JSONObject root() {
        if (root == null) {
            try (InputStream in = FormMeta.class.getResourceAsStream("/forms.json")) {
                root = in == null ? new JSONObject() : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8),
                    com.alibaba.fastjson.parser.Feature.OrderedField);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return root;
    }

    /** The form's entry, or an empty map when the form is not registered. */
    public static Map<String, Object> form(String formId) {
        JSONObject forms = root().getJSONObject("forms");
        JSONObject form = forms == null ? null : forms.getJSONObject(formId);
        return form == null ? Collections.emptyMap() : form;
    }

    /** The first list form by id registered for a bill form (kind "list", "bill" naming it), or an empty map. */
    public static Map<String, Object> listOf(String billFormId) {
        return listsOf(billFormId).stream().findFirst().orElse(Collections.emptyMap());
    }

    /** The list forms registered for a bill form, by id. */
    @SuppressWarnings("unchecked")
    public static java.util.List<Map<String, Object>> listsOf(String billFormId) {
        JSONObject forms = root().getJSONObject("forms");
        return forms == null ? Collections.emptyList() : new java.util.TreeMap<>(forms).values().stream()
            .filter(f -> f instanceof Map && "list".equals(((Map<String, Object>) f).get("kind"))
                && String.valueOf(billFormId).equals(((Map<String, Object>) f).get("bill")))
            .map(f -> (Map<String, Object>) f).collect(java.util.stream.Collectors.toList());
    }

    public static boolean hasForm(String formId) {
        return !form(formId).isEmpty();
    }

    /** The fields of an entity, or of an entry given as "entity.entry". */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> fieldsOf(String entity) {
        JSONObject entities = root().getJSONObject("entities");
        if (entities == null || entity == null || entity.isEmpty()) {
            return null;
        }
        String[] parts = entity.split("\\.");
        Object fields = entities.get(parts[0]);
        for (int i = 1; i < parts.length && fields instanceof Map; i++) {
            fields = ((Map<String, Object>) fields).get(parts[i]);
        }
        return fields instanceof Map ? (Map<String, Object>) fields : null;
    }

    public static String entityOf(String formId) {
        Object entity = form(formId).get("entity");
        return entity == null ? formId : entity.toString();
    }
}
