/*
 * Stand-in for the host platform's print service. It renders nothing: a run records a PDF
 * attachment (bos_printattach in the store: task id, file type, the forms, templates and bills
 * printed, the extra parameters) and returns its task and attachment ids.
 */
package kd.bos.print.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.stub.Store;

public final class BosPrintServiceHelper {

    private BosPrintServiceHelper() {
    }

    public static PrtAttach execPrint(PrintWork work) {
        String taskId = String.valueOf(Store.get().nextId());
        List<String> printed = new ArrayList<>();
        for (PrintTask task : work.getPrintTasks()) {
            printed.add(task.getFormId() + ":" + task.getTplId() + ":" + task.getPkIds());
        }
        DynamicObject attach = new DynamicObject(new DynamicObjectType("bos_printattach"));
        attach.set("taskid", taskId);
        attach.set("filetype", work.getExpType());
        attach.set("printed", String.join(";", printed));
        attach.set("extparam", work.getExtParam() == null ? null : SerializationUtils.toJsonString(work.getExtParam()));
        Object attachId = Store.get().save(attach);
        PrtAttach result = new PrtAttach();
        result.setTaskId(taskId);
        result.getAttachDetail().add(new PrtAttach.AttachDetail(String.valueOf(attachId)));
        return result;
    }
}
