/*
 * Stand-in for the host platform's event before entry rows are deleted: the entry (its name under
 * "entryProp.name" in the variable map), the row indexes, and a cancel flag.
 */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

public class BeforeDeleteRowEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final int[] rowIndexs;
    private final Map<String, Object> varMap = new HashMap<>();
    private boolean cancel;

    public BeforeDeleteRowEventArgs(Object source, String entryKey, int[] rowIndexs) {
        super(source);
        this.rowIndexs = rowIndexs;
        varMap.put("entryProp.name", entryKey);
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }

    public Map<String, Object> getVarMap() {
        return varMap;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
