/*
 * Stand-in for the host platform's print result: the task id and the attachments it made.
 */
package kd.bos.print.core.service;

import java.util.ArrayList;
import java.util.List;

public class PrtAttach {

    private String taskId;
    private final List<AttachDetail> attachDetail = new ArrayList<>();

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public List<AttachDetail> getAttachDetail() {
        return attachDetail;
    }

    /** One attachment made by a print run. */
    public static class AttachDetail {

        private final String attachId;

        public AttachDetail(String attachId) {
            this.attachId = attachId;
        }

        public String getAttachId() {
            return attachId;
        }
    }
}
