// Stand-in for the host platform's transaction handle; DB.executeBatch commits or rolls back its own batch.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    /**
     * A no-op here; the platform marks its transaction to roll back.
     */
    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
