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
}
