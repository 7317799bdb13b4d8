/*
 * Stand-in for the host platform's transaction handle: the store's rows as they were when the
 * transaction began are put back when it closes marked for rollback.
 */
package kd.bos.db.tx;

import kd.bos.stub.Store;

public class TXHandle implements AutoCloseable {

    private final Object snapshot = Store.get().snapshot();
    private boolean rollback;
    private boolean closed;

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
        if (!closed && rollback) {
            Store.get().restore(snapshot);
        }
        closed = true;
    }
}
