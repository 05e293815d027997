package kd.bos.db;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs statements on a database route, and hands out new unique ids.
 *
 * <p>Ids need no database: a long id is the current time in milliseconds shifted left by 12 bits
 * plus a counter, always above the last one handed out by this JVM; a string id is the prefix
 * followed by a random UUID's 32 hex digits.
 */
public class DB {
    private static final int COUNTER_BITS = 12;
    private static final AtomicLong LAST_LONG_ID = new AtomicLong();

    private DB() {
    }

    public static long genGlobalLongId() {
        return LAST_LONG_ID.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis() << COUNTER_BITS));
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genGlobalLongId();
        }
        return ids;
    }

    public static String genStringId(String prefix) {
        return (prefix == null ? "" : prefix) + UUID.randomUUID().toString().replace("-", "");
    }

    public static String[] genStringIds(String prefix, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genStringId(prefix);
        }
        return ids;
    }

    /**
     * Runs a query with positional parameters and returns what the handler makes of its rows.
     */
    public static <T> T query(DBRoute route, String sql, SqlParameter[] params, ResultSetHandler<T> handler) {
        throw new UnsupportedOperationException("DB.query: no database layer yet");
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        throw new UnsupportedOperationException("DB.query: no database layer yet");
    }

    public static void execute(DBRoute route, String sql, SqlParameter[] params) {
        throw new UnsupportedOperationException("DB.execute: no database layer yet");
    }

    public static void execute(DBRoute route, String sql) {
        throw new UnsupportedOperationException("DB.execute: no database layer yet");
    }

    /**
     * Runs the statement once per parameter row; each row is a SqlParameter[].
     */
    public static void executeBatch(DBRoute route, String sql, List<Object[]> paramRows) {
        throw new UnsupportedOperationException("DB.executeBatch: no database layer yet");
    }

    public static boolean exitsTable(DBRoute route, String tableName) {
        throw new UnsupportedOperationException("DB.exitsTable: no database layer yet");
    }

    public static boolean existColumn(DBRoute route, String tableName, String columnName) {
        throw new UnsupportedOperationException("DB.existColumn: no database layer yet");
    }
}
