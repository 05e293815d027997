/*
 * Runs KSQL statements through DB on the test route. It first checks KSqlTranslator output for an
 * existence-guarded create table and for a TOP query. It then builds a uniquely named table with
 * an index and an added column, widens a column, batch inserts three rows, reads them back with
 * TOP and deletes them by time. Each step after the translation checks works on that one table, so
 * the steps must run in order, and the finally block drops the table whatever fails.
 */
package kd.bos.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class DBTest {
    private static final DBRoute ROUTE = new DBRoute("test");

    /** The KSQL statements the table cache issues run on PostgreSQL, and what pgjdbc refuses binds. */
    @Test
    void ksqlStatementsRunTranslatedAndParametersBind() {
        // The nanoTime suffix gives each run its own table, so the first exitsTable check is false
        // and two runs do not meet on one table.
        String t = "t_dbtest_" + Long.toHexString(System.nanoTime());
        String create = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '" + t + "') create table "
                + t + " ( fpageid varchar(100) DEFAULT(' ') not null, fseq INT DEFAULT(0) not null,"
                + " fdata NCLOB null, fcreatetime DATETIME null) ";
        String index = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES  WHERE KSQL_INDNAME = 'idx_" + t + "_un')  create index idx_"
                + t + "_un on " + t + " (fpageid ASC, fseq ASC)";
        String addColumn = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = '" + t
                + "' AND KSQL_COL_NAME ='fsearchfield') ALTER TABLE " + t
                + " ADD (fsearchfield varchar(2000)    DEFAULT(' ') null)";
        // Both sides are upper-cased, so only the clause order and the type mapping (NCLOB to
        // TEXT, DATETIME to TIMESTAMP) are compared, not letter case.
        assertEquals("create table IF NOT EXISTS x (a TEXT, b TIMESTAMP)".toUpperCase(), KSqlTranslator.translate(
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'x') create table x (a NCLOB, b DATETIME)")
                .toUpperCase());
        // TOP 1 becomes a trailing LIMIT 1, and the input's trailing space is not kept.
        assertEquals("SELECT fseq FROM x WHERE a = ? ORDER BY fseq desc LIMIT 1",
                KSqlTranslator.translate("SELECT TOP 1 fseq FROM x WHERE a = ? ORDER BY fseq desc "));
        try {
            assertFalse(DB.exitsTable(ROUTE, t));
            // Running the three guarded statements twice checks that each one is skipped, not
            // failed, once its table, index or column exists.
            for (int i = 0; i < 2; i++) {
                DB.execute(ROUTE, create);
                DB.execute(ROUTE, index);
                DB.execute(ROUTE, addColumn);
            }
            assertTrue(DB.exitsTable(ROUTE, t));
            assertTrue(DB.existColumn(ROUTE, t, "fsearchfield"));
            // The translated ALTER COLUMN must really change the length, which the information
            // schema then reports as 300.
            DB.execute(ROUTE, "ALTER TABLE " + t + " ALTER COLUMN fpageid varchar(300)");
            assertEquals(300, (int) DB.query(ROUTE, "SELECT CHARACTER_MAXIMUM_LENGTH FROM INFORMATION_SCHEMA.COLUMNS"
                    + " WHERE TABLE_NAME = '" + t + "' and COLUMN_NAME = 'fpageid'", rs -> rs.next() ? rs.getInt(1) : 0));

            Date time = new Date(1700000000123L);
            List<Object[]> rows = new ArrayList<>();
            for (int seq = 1; seq <= 3; seq++) {
                rows.add(new SqlParameter[] { new SqlParameter("fpageid", Types.VARCHAR, "p"),
                        new SqlParameter("fseq", Types.INTEGER, seq),
                        new SqlParameter("fsearchfield", Types.NVARCHAR, "v" + seq),
                        new SqlParameter("fcreatetime", Types.DATE, time) });
            }
            // Each row is an array of typed SqlParameter in placeholder order; the DATE-typed
            // value still carries the time of day and milliseconds, as the timestamp check in the
            // read shows.
            DB.executeBatch(ROUTE, "INSERT INTO " + t + " (fpageid, fseq, fsearchfield, fcreatetime) VALUES (?,?,?,?)", rows);
            SqlParameter[] page = { new SqlParameter("fpageid", Types.VARCHAR, "p") };
            List<Object> top = DB.query(ROUTE, "SELECT TOP 2 fsearchfield, fcreatetime FROM " + t
                    + " WHERE fpageid = ? ORDER BY fseq desc", page, rs -> {
                        List<Object> list = new ArrayList<>();
                        while (rs.next()) {
                            list.add(rs.getString(1));
                            // All three rows were written with the same Date, so every timestamp
                            // read must equal it to the millisecond.
                            assertEquals(new Timestamp(time.getTime()), rs.getTimestamp(2));
                        }
                        return list;
                    });
            assertEquals(Arrays.asList("v3", "v2"), top);
            // %S upper-cases the table name, which PostgreSQL folds back as it is unquoted; a
            // cutoff one millisecond after the stored time catches all three rows, so the count
            // drops to 0.
            DB.execute(ROUTE, String.format(" DELETE FROM %S WHERE fcreatetime < ? ", t),
                    new SqlParameter[] { new SqlParameter("fcreatetime", Types.DATE, new Date(time.getTime() + 1)) });
            assertEquals(0, (int) DB.query(ROUTE, "SELECT count(*) FROM " + t, rs -> rs.next() ? rs.getInt(1) : -1));
        } finally {
            DB.execute(ROUTE, "DROP TABLE IF EXISTS " + t);
        }
    }
}
