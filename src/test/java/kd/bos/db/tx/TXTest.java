/*
 * Checks the TX scopes against one table per test, created before each test and dropped after it:
 * a new transaction, no transaction, joining, rollback marks, and a failure inside a new
 * transaction. Each handle ends its scope when try-with-resources closes it, and values() reads
 * what the current scope can see.
 */
package kd.bos.db.tx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Types;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;

class TXTest {
    private static final DBRoute ROUTE = new DBRoute("test");
    private final String table = "t_txtest_" + Long.toHexString(System.nanoTime());

    @BeforeEach
    void createTable() {
        DB.execute(ROUTE, "CREATE TABLE " + table + " (v varchar(20))");
    }

    @AfterEach
    void dropTable() {
        DB.execute(ROUTE, "DROP TABLE IF EXISTS " + table);
    }

    private void insert(String value) {
        DB.execute(ROUTE, "INSERT INTO " + table + " VALUES (?)",
                new SqlParameter[] { new SqlParameter("v", Types.VARCHAR, value) });
    }

    private String values() {
        // string_agg over no visible rows gives SQL NULL, so an empty view reads as null.
        return DB.query(ROUTE, "SELECT string_agg(v, ',' ORDER BY v) FROM " + table, rs -> rs.next() ? rs.getString(1) : null);
    }

    @Test
    void scopesCommitRollBackSuspendAndJoin() {
        try (TXHandle outer = TX.requiresNew()) {
            insert("a");
            assertEquals("a", values());
            try (TXHandle other = TX.requiresNew()) {
                // The outer insert of a is not committed yet, so the new transaction sees no rows.
                assertEquals(null, values());
                insert("b");
            }
            try (TXHandle auto = TX.notSupported()) {
                insert("c");
            }
            try (TXHandle joined = TX.required()) {
                insert("d");
                // Marking the joined handle rolls back the outer transaction as well, losing a and
                // d, while b (its own transaction) and c (no transaction) stay.
                joined.markRollback();
            }
        }
        assertEquals("b,c", values());

        // With no transaction open, required starts one and commits e on close.
        try (TXHandle h = TX.required()) {
            insert("e");
        }
        assertThrows(RuntimeException.class, () -> {
            try (TXHandle h = TX.requiresNew()) {
                try {
                    insert("f");
                    DB.execute(ROUTE, "INSERT INTO no_such_table_" + table + " VALUES (1)");
                } catch (Throwable t) {
                    // The mark makes the close roll back f before the exception leaves the block.
                    h.markRollback();
                    throw t;
                }
            }
        });
        // a joined handle leaves the commit to the handle that opened the transaction
        try (TXHandle outer = TX.requiresNew()) {
            try (TXHandle joined = TX.required()) {
                insert("g");
            }
            outer.markRollback();
        }
        assertEquals("b,c,e", values());
    }
}
