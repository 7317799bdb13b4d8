/*
 * Stand-in for the host platform's list view, as the list plug-ins use it.
 */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    ListSelectedRowCollection getSelectedRows();

    ListSelectedRowCollection getCurrentSelectedRowInfo();

    String getBillFormId();

    void refresh();

    void clearSelection();
}
