package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * One transaction scope opened by {@link TX}: closing it commits, unless markRollback was
 * called, and then it rolls back. A scope that joined the caller's transaction (TX.required)
 * leaves the commit to the scope that opened it; its markRollback dooms the whole transaction.
 */
public class TXHandle implements AutoCloseable {
    private final Transaction transaction;
    private final boolean owner;

    TXHandle(Transaction transaction, boolean owner) {
        this.transaction = transaction;
        this.owner = owner;
    }

    Transaction getTransaction() {
        return transaction;
    }

    public void markRollback() {
        transaction.rollbackOnly = true;
    }

    @Override
    public void close() {
        TX.pop(this);
        if (owner) {
            transaction.end();
        }
    }

    /**
     * A connection with its transaction, or in auto-commit mode for a scope without one.
     */
    static final class Transaction {
        private final boolean autoCommit;
        private Connection connection;
        private boolean rollbackOnly;

        Transaction(boolean autoCommit) {
            this.autoCommit = autoCommit;
        }

        boolean isAutoCommit() {
            return autoCommit;
        }

        Connection connection() {
            if (connection == null) {
                connection = TX.openConnection(autoCommit);
            }
            return connection;
        }

        void end() {
            if (connection == null) {
                return;
            }
            try {
                if (!autoCommit) {
                    if (rollbackOnly) {
                        connection.rollback();
                    } else {
                        connection.commit();
                    }
                }
            } catch (SQLException e) {
                throw new KDException(e, new ErrorCode("bos.tx.end", "Transaction end failed: %s"), e.getMessage());
            } finally {
                try {
                    connection.close();
                } catch (SQLException e) {
                    // the connection is gone either way
                }
                connection = null;
            }
        }
    }
}
