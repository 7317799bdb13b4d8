/*
 * Stand-in for the host platform's print service. For each task it runs the template's print
 * plug-in (the class the bos_manageprinttpl row names) for the template's custom data source with
 * the work's extra parameters, and stores what it printed as one bos_attachment row (the rows'
 * fields as text); it returns the task id and that attachment's id.
 */
package kd.bos.print.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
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
        List<String> printed = new ArrayList<>();
        for (PrintTask task : work.getTaskList()) {
            DynamicObject template = task.getMetadata() == null ? null : task.getMetadata().getTemplate();
            if (template == null || template.getString("plugin") == null) {
                continue;
            }
            for (DataRowSet row : run(template.getString("plugin"), template.getString("dsname"), work.getExtParam())) {
                printed.add(row.getFields().entrySet().stream()
                    .map(e -> e.getKey() + "=" + e.getValue().getValue()).collect(Collectors.joining("\n")));
            }
        }
        String taskId = String.valueOf(Store.get().nextId());
        DynamicObject attachment = new DynamicObject(new DynamicObjectType("bos_attachment"));
        attachment.set("taskid", taskId);
        attachment.set("type", work.getExpType());
        attachment.set("content", String.join("\n\n", printed));
        PrtAttach result = new PrtAttach();
        result.setTaskId(taskId);
        result.getAttachDetail().add(new PrtAttach.AttachDetail(String.valueOf(Store.get().save(attachment))));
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
