/*
 * Stand-in for the host platform's change state of a data entity: the properties the user changed
 * (what the host's data-changed check reads), and the dirty and push-changed marks.
 */
package kd.bos.dataentity.entity;

import java.util.LinkedHashSet;
import java.util.Set;

public class DataEntityState implements java.io.Serializable {

    private final Set<String> bizChanged = new LinkedHashSet<>();
    private boolean dirty;
    private boolean pushChanged;

    /** Marks the whole entity changed, or clears every change mark. */
    public void setBizChanged(boolean changed) {
        if (changed) {
            bizChanged.add("");
        } else {
            bizChanged.clear();
        }
    }

    /** Marks one property changed or not. */
    public void setBizChanged(String property, boolean changed) {
        if (changed) {
            bizChanged.add(property);
        } else {
            bizChanged.remove(property);
        }
    }

    public boolean isBizChanged() {
        return !bizChanged.isEmpty();
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setPushChanged(boolean pushChanged) {
        this.pushChanged = pushChanged;
    }

    public boolean isPushChanged() {
        return pushChanged;
    }
}
