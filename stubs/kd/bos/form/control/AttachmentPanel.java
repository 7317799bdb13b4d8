/*
 * Stand-in for the host platform's attachment panel: keeps the attachments bound to it.
 */
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;

public class AttachmentPanel extends Container {

    public void bindData(List<Map<String, Object>> attachments) {
        state().put("attachments", attachments);
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getAttachments() {
        return (List<Map<String, Object>>) state().get("attachments");
    }

    /** Adds the attachments to those the panel shows. */
    public void upload(List<Map<String, Object>> attachments) {
        List<Map<String, Object>> shown = getAttachments() == null ? new java.util.ArrayList<>() : getAttachments();
        shown.addAll(attachments);
        bindData(shown);
    }
}
