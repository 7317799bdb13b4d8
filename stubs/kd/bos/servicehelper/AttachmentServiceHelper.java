/*
 * Stand-in for the host platform's attachment service: attachments are rows of "bos_attachment" in
 * the stand-in store (formid, interid = the bill's id, attachkey = the panel, name, url, ...).
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public final class AttachmentServiceHelper {

    private AttachmentServiceHelper() {
    }

    /** The attachments of the bill pk of the form, in the panel attachKey, one map each. */
    public static List<Map<String, Object>> getAttachments(String formId, Object pk, String attachKey) {
        QFilter[] filters = {new QFilter("formid", "=", formId), new QFilter("interid", "=", String.valueOf(pk)),
            new QFilter("attachkey", "=", attachKey)};
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (DynamicObject row : Store.get().query("bos_attachment", filters, null)) {
            attachments.add(new LinkedHashMap<>(row.values()));
        }
        return attachments;
    }

    public static List<Map<String, Object>> getAttachments(String formId, Object pk, String attachKey, boolean includeTemp) {
        return getAttachments(formId, pk, attachKey);
    }
}
