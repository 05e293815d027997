package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * Opens transaction scopes; each handle is closed at the end of its scope (try-with-resources).
 *
 * <p>The open scopes of a thread form a stack: statements run on the connection of the innermost
 * one. A transaction gets its own connection on its first statement, with auto-commit off; a
 * scope without a transaction gets one in auto-commit mode. The database is the one the
 * settings {@code db.url}, {@code db.user} and {@code db.password} name.
 */
public class TX {
    private static final ThreadLocal<Deque<TXHandle>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    /**
     * A new transaction, the caller's one suspended until the handle closes.
     */
    public static TXHandle requiresNew() {
        return push(new TXHandle(new TXHandle.Transaction(false), true));
    }

    /**
     * The caller's transaction, or a new one when there is none.
     */
    public static TXHandle required() {
        TXHandle current = SCOPES.get().peek();
        if (current != null && !current.getTransaction().isAutoCommit()) {
            return push(new TXHandle(current.getTransaction(), false));
        }
        return requiresNew();
    }

    /**
     * No transaction: statements commit one by one, the caller's transaction suspended.
     */
    public static TXHandle notSupported() {
        return push(new TXHandle(new TXHandle.Transaction(true), true));
    }

    /**
     * The connection that statements run on in the innermost open scope of this thread, opened on
     * first use; null when the thread has no open scope.
     */
    public static Connection currentConnection() {
        TXHandle current = SCOPES.get().peek();
        return current == null ? null : current.getTransaction().connection();
    }

    private static TXHandle push(TXHandle handle) {
        SCOPES.get().push(handle);
        return handle;
    }

    static void pop(TXHandle handle) {
        Deque<TXHandle> scopes = SCOPES.get();
        if (scopes.peek() != handle) {
            throw new KDException(new ErrorCode("bos.tx.order", "Transaction scopes must close innermost first"));
        }
        scopes.pop();
    }

    static Connection openConnection(boolean autoCommit) {
        try {
            Connection connection = DriverManager.getConnection(
                    System.getProperty("db.url", "jdbc:postgresql://localhost:5432/test"),
                    System.getProperty("db.user", "postgres"), System.getProperty("db.password", ""));
            connection.setAutoCommit(autoCommit);
            return connection;
        } catch (SQLException e) {
            throw new KDException(e, new ErrorCode("bos.tx.connect", "Cannot connect to the database: %s"),
                    e.getMessage());
        }
    }
}
