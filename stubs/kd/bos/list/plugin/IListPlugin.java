/*
 * Stand-in for the host platform's list plug-in events.
 */
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;

public interface IListPlugin extends IFormPlugin {

    default void setFilter(SetFilterEvent e) {
    }

    default void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    default void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    default void packageData(PackageDataEvent e) {
    }

    default void filterContainerInit(FilterContainerInitArgs args) {
    }

    default void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    default void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    default void filterColumnSetFilter(SetFilterEvent args) {
    }
}
