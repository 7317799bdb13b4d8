/*
 * Stand-in for the host platform's plain list column: a field key, fixed or not.
 */
package kd.bos.list;

public class ListColumn implements IListColumn {

    private final String listFieldKey;
    private boolean fixed;
    private int visible = 1;

    public ListColumn(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    @Override
    public boolean isFixed() {
        return fixed;
    }

    @Override
    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    @Override
    public boolean isVisible() {
        return visible != 0;
    }

    @Override
    public void setVisible(int visible) {
        this.visible = visible;
    }
}
