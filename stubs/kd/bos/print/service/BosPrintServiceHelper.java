/*
 * Stand-in for the host platform's print service. It renders nothing: a run records a PDF
 * attachment (bos_printattach in the store: task id, file type, the forms, templates and bills
 * printed, the extra parameters) and returns its task and attachment ids. A template
 * (bos_printtpl) that names a print plug-in ("plugin") and its custom data source ("dsname")
 * has the plug-in run with the extra parameters; the rows it fills are recorded as "content".
 */
package kd.bos.print.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.stub.Store;

public final class BosPrintServiceHelper {

    private BosPrintServiceHelper() {
    }

    public static PrtAttach execPrint(PrintWork work) {
        String taskId = String.valueOf(Store.get().nextId());
        List<String> printed = new ArrayList<>();
        List<String> content = new ArrayList<>();
        for (PrintTask task : work.getPrintTasks()) {
            printed.add(task.getFormId() + ":" + task.getTplId() + ":" + task.getPkIds());
            DynamicObject template = Store.get().load("bos_printtpl", task.getTplId());
            if (template != null && template.getString("plugin") != null) {
                run(template.getString("plugin"), template.getString("dsname"), work.getExtParam()).forEach(row ->
                    content.add(row.getFields().entrySet().stream().map(e -> e.getKey() + "=" + e.getValue().getValue())
                        .collect(Collectors.joining("\n"))));
            }
        }
        DynamicObject attach = new DynamicObject(new DynamicObjectType("bos_printattach"));
        attach.set("taskid", taskId);
        attach.set("filetype", work.getExpType());
        attach.set("printed", String.join(";", printed));
        attach.set("content", String.join("\n\n", content));
        attach.set("extparam", work.getExtParam() == null ? null : SerializationUtils.toJsonString(work.getExtParam()));
        Object attachId = Store.get().save(attach);
        PrtAttach result = new PrtAttach();
        result.setTaskId(taskId);
        result.getAttachDetail().add(new PrtAttach.AttachDetail(String.valueOf(attachId)));
        return result;
    }

    /** Runs a print plug-in by class name for one custom data source and returns its rows. */
    public static List<DataRowSet> run(String pluginClass, String dsName, Map<String, Object> extParam) {
        try {
            AbstractPrintPlugin plugin = (AbstractPrintPlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
            if (extParam != null) {
                plugin.setExtParam(extParam);
            }
            return plugin.load(dsName);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot load print plug-in " + pluginClass, e);
        }
    }
}
