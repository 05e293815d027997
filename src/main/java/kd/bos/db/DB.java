package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * Runs statements on a database route, and hands out new unique ids.
 *
 * <p>Statements run over JDBC on the connection of the thread's current transaction scope
 * ({@link TX}); outside any scope each statement commits on its own. There is one database, the
 * one the settings name, so every route leads to it. The statements are in the platform's SQL
 * dialect: {@link KSqlTranslator} turns what PostgreSQL rejects into PostgreSQL as they run.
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
        return run(sql, statement -> {
            bind(statement, params);
            try (ResultSet rs = statement.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static void execute(DBRoute route, String sql, SqlParameter[] params) {
        run(sql, statement -> {
            bind(statement, params);
            return statement.executeUpdate();
        });
    }

    public static void execute(DBRoute route, String sql) {
        execute(route, sql, null);
    }

    /**
     * Runs the statement once per parameter row; each row is a SqlParameter[].
     */
    public static void executeBatch(DBRoute route, String sql, List<Object[]> paramRows) {
        run(sql, statement -> {
            for (Object[] row : paramRows) {
                bind(statement, row);
                statement.addBatch();
            }
            return statement.executeBatch();
        });
    }

    public static boolean exitsTable(DBRoute route, String tableName) {
        return query(route, "SELECT to_regclass(?) IS NOT NULL",
                new SqlParameter[] { new SqlParameter("table", Types.VARCHAR, tableName) },
                rs -> rs.next() && rs.getBoolean(1));
    }

    public static boolean existColumn(DBRoute route, String tableName, String columnName) {
        return query(route,
                "SELECT 1 FROM information_schema.columns WHERE table_schema = current_schema()"
                        + " AND table_name = lower(?) AND column_name = lower(?)",
                new SqlParameter[] { new SqlParameter("table", Types.VARCHAR, tableName),
                        new SqlParameter("column", Types.VARCHAR, columnName) },
                ResultSet::next);
    }

    /**
     * Prepares the statement, translated to PostgreSQL, and runs the work on it: on the connection
     * of the current transaction scope, or, outside any, in a scope of its own that commits it at
     * once.
     */
    private static <T> T run(String sql, Work<T> work) {
        try {
            Connection connection = TX.currentConnection();
            if (connection != null) {
                return runOn(connection, sql, work);
            }
            try (TXHandle handle = TX.notSupported()) {
                return runOn(TX.currentConnection(), sql, work);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, new ErrorCode("bos.db.sql", "%s, SQL: %s"), e.getMessage(), sql);
        }
    }

    /**
     * Binds the SqlParameters by position. pgjdbc knows no national character types, so those are
     * bound as text; a java.util.Date bound as DATE keeps its time (a timestamp), as the datetime
     * columns it is written to need.
     */
    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            SqlParameter param = (SqlParameter) params[i];
            Object value = param.getValue();
            int type = param.getSqlType();
            if (type == Types.NVARCHAR || type == Types.NCHAR || type == Types.LONGNVARCHAR) {
                type = Types.VARCHAR;
            }
            if (value == null) {
                statement.setNull(i + 1, type);
            } else if ((type == Types.DATE || type == Types.TIMESTAMP) && value instanceof Date
                    && !(value instanceof java.sql.Date)) {
                statement.setTimestamp(i + 1, new Timestamp(((Date) value).getTime()));
            } else if (type == Types.VARCHAR) {
                statement.setString(i + 1, value.toString());
            } else {
                statement.setObject(i + 1, value, type);
            }
        }
    }

    private static <T> T runOn(Connection connection, String sql, Work<T> work) throws Exception {
        try (PreparedStatement statement = connection.prepareStatement(KSqlTranslator.translate(sql))) {
            return work.run(statement);
        }
    }

    private interface Work<T> {
        T run(PreparedStatement statement) throws Exception;
    }
}
