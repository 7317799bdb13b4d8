/*
 * Stand-in for the host platform's form metadata cache: the configuration of a form from
 * forms.json ("caption", else the form id).
 */
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.stub.FormMeta;

public final class FormMetadataCache {

    private FormMetadataCache() {
    }

    public static FormConfig getFormConfig(String formId) {
        Object caption = FormMeta.form(formId).get("caption");
        return new FormConfig(new LocaleString(caption == null ? formId : caption.toString()));
    }
}
