/*
 * Stand-in for the host platform's list column.
 */
package kd.bos.list;

public interface IListColumn {

    String getListFieldKey();

    boolean isFixed();

    void setFixed(boolean fixed);

    default boolean isVisible() {
        return true;
    }

    default void setVisible(int visible) {
    }
}
