/*
 * Stand-in for the host platform's print template metadata: the template row of the store
 * (bos_manageprinttpl: number, plugin class name, custom data source name).
 */
package kd.bos.print.api.metedata;

import kd.bos.dataentity.entity.DynamicObject;

public class PrintMetadata {

    private final DynamicObject template;

    public PrintMetadata(DynamicObject template) {
        this.template = template;
    }

    public DynamicObject getTemplate() {
        return template;
    }
}
