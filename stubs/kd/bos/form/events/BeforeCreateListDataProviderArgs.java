/*
 * Stand-in for the host platform's event where a list plug-in may give the list its own data
 * provider.
 */
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeCreateListDataProviderArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private transient Object listDataProvider;

    public BeforeCreateListDataProviderArgs(Object source) {
        super(source);
    }

    public Object getListDataProvider() {
        return listDataProvider;
    }

    public void setListDataProvider(Object listDataProvider) {
        this.listDataProvider = listDataProvider;
    }
}
