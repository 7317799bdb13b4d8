/*
 * Stand-in for the host platform's print plug-in base. The print service gives it the print
 * job's extra parameters, then asks it for the rows of each custom data source by name; load runs
 * that for one data source and returns the rows it filled.
 */
package kd.bos.print.core.plugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;

public abstract class AbstractPrintPlugin {

    private Map<String, Object> extParam = new HashMap<>();

    public Map<String, Object> getExtParam() {
        return extParam;
    }

    public void setExtParam(Map<String, Object> extParam) {
        this.extParam = extParam;
    }

    public void loadCustomData(CustomDataLoadEvent evt) {
    }

    /** Runs the plug-in for the named custom data source and returns its rows. */
    public List<DataRowSet> load(String dsName) {
        CustomDataLoadEvent event = new CustomDataLoadEvent(new CustomDataSource(dsName));
        loadCustomData(event);
        return event.getCustomDataRows();
    }
}
