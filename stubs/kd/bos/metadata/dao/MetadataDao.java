/*
 * Stand-in for the host platform's metadata reader: a form's metadata id is its form id, and its
 * runtime layout is the "layout" of the form in forms.json ({container: [{key, name, type,
 * items}]}).
 */
package kd.bos.metadata.dao;

import java.util.Map;

import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.stub.FormMeta;

public final class MetadataDao {

    private MetadataDao() {
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    @SuppressWarnings("unchecked")
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        FormMetadata form = new FormMetadata();
        Object layout = FormMeta.form(id).get("layout");
        if (layout instanceof Map) {
            ((Map<String, Object>) layout).forEach((key, items) -> {
                Map<String, Object> spec = new java.util.HashMap<>();
                spec.put("key", key);
                spec.put("type", "FlexPanelAp");
                spec.put("items", items);
                form.getItems().add(ControlAp.of(spec));
            });
        }
        return form;
    }
}
