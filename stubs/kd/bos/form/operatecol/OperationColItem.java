/*
 * Stand-in for the host platform's button of an operation column cell.
 */
package kd.bos.form.operatecol;

public class OperationColItem {

    private final String operationKey;
    private boolean visible = true;
    private boolean locked;

    public OperationColItem(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(Boolean locked) {
        this.locked = locked;
    }
}
