/*
 * Stand-in for the host platform's attachment panel: the attachments uploaded into it are kept in
 * state() as "attachments".
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;

public class AttachmentPanel extends Container {

    @SuppressWarnings("unchecked")
    public void upload(List<Map<String, Object>> attachments) {
        ((List<Map<String, Object>>) state().computeIfAbsent("attachments", k -> new ArrayList<>())).addAll(attachments);
    }
}
