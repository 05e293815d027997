package kd.bos.db.tx;

/**
 * One transaction scope opened by {@link TX}: closing it commits, unless markRollback was
 * called, and then it rolls back.
 */
public class TXHandle implements AutoCloseable {

    public void markRollback() {
        throw new UnsupportedOperationException("TXHandle.markRollback: no database layer yet");
    }

    @Override
    public void close() {
        throw new UnsupportedOperationException("TXHandle.close: no database layer yet");
    }
}
