/*
 * Stand-in for the host platform's metadata reader: a form's metadata id is its form id, and its
 * runtime layout is the "layout" of the form in forms.json: {container: [{key, name, type}]}, a
 * type "FlexPanelAp" for a flex panel and a label otherwise.
 */
package kd.bos.metadata.dao;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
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
                FlexPanelAp panel = new FlexPanelAp();
                panel.setKey(key);
                if (items instanceof List) {
                    ((List<Map<String, Object>>) items).forEach(item -> panel.getItems().add(controlAp(item)));
                }
                form.getItems().add(panel);
            });
        }
        return form;
    }

    private static ControlAp<?> controlAp(Map<String, Object> spec) {
        ControlAp<?> ap = "FlexPanelAp".equals(spec.get("type")) ? new FlexPanelAp() : new LabelAp();
        ap.setKey(String.valueOf(spec.get("key")));
        ap.setName(new LocaleString(spec.get("name") == null ? null : spec.get("name").toString()));
        return ap;
    }
}
