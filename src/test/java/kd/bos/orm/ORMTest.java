/*
 * Runs the ORM against real tables on the "test" route. saveBill builds a bill type with an entry
 * type at runtime, registers it and creates its two tables. It then saves one bill whose five
 * entry rows have seq 1 to 5, text "a" to "e" and amount 1 to 5, and dropTables removes the tables
 * after all tests. Both tests share the static type and bill. The query test checks filters,
 * sorting, limits, counts and saving an update; the data manager test reads the bill with a paged
 * entry and reads entry rows by key.
 */
package kd.bos.orm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.datamanager.DataManagerUtils;
import kd.bos.orm.datamanager.IDataManager;
import kd.bos.orm.query.QFilter;

class ORMTest {
    private static final DBRoute ROUTE = new DBRoute("test");
    /**
     * A per-run hex suffix keeps type and table names from clashing with earlier runs.
     */
    private static final String SUFFIX = Long.toHexString(System.nanoTime());
    private static MainEntityType type;
    private static DynamicObject bill;

    /** A bill type over t_ormbill_x (fid, fbillno) with an entry over t_ormentry_x. */
    @BeforeAll
    static void saveBill() {
        type = new MainEntityType("ormbill_" + SUFFIX);
        type.setAlias("t_ormbill_" + SUFFIX);
        type.setDBRouteKey("test");
        // Each alias names the column the property maps to.
        type.setPrimaryKey(alias(new LongProp("id"), "fid"));
        type.registerProperty(alias(new TextProp("billno"), "fbillno"));
        EntryType entryType = new EntryType("entry");
        entryType.setAlias("t_ormentry_" + SUFFIX);
        entryType.setPrimaryKey(alias(new LongProp("id"), "fentryid"));
        entryType.registerProperty(alias(new DynamicProperty("seq", Integer.class), "fseq"));
        entryType.registerProperty(alias(new TextProp("text"), "ftext"));
        entryType.registerProperty(alias(new DecimalProp("amount"), "famount"));
        type.registerProperty(new EntryProp("entry", entryType));
        // Registered so that queries by type.getName() below find the metadata.
        EntityMetadataCache.putDataEntityType(type);
        // Column names match the aliases; fid in the entry table links each row to its bill.
        DB.execute(ROUTE, "CREATE TABLE t_ormbill_" + SUFFIX + " (fid bigint primary key, fbillno varchar(50))");
        DB.execute(ROUTE, "CREATE TABLE t_ormentry_" + SUFFIX
                + " (fentryid bigint primary key, fid bigint, fseq int, ftext varchar(50), famount numeric(19,6))");

        bill = (DynamicObject) type.createInstance();
        bill.set("billno", "B1");
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entry");
        for (int i = 1; i <= 5; i++) {
            DynamicObject row = new DynamicObject(entryType);
            row.set("seq", i);
            // i = 1 gives "a" and i = 5 gives "e".
            row.set("text", String.valueOf((char) ('a' + i - 1)));
            row.set("amount", BigDecimal.valueOf(i));
            rows.add(row);
        }
        // Saving gives the bill and its rows their primary keys, which the tests use.
        ORM.create().save(new DynamicObject[] { bill });
    }

    static DynamicProperty alias(DynamicProperty property, String alias) {
        property.setAlias(alias);
        return property;
    }

    @AfterAll
    static void dropTables() {
        DB.execute(ROUTE, "DROP TABLE IF EXISTS t_ormbill_" + SUFFIX + ", t_ormentry_" + SUFFIX);
    }

    @Test
    void queryFiltersSortsLimitsCountsAndSaveUpdates() {
        Object pk = bill.getPkValue();
        // Rows 3 to 5 pass on amount and row 1 on text; sorted by amount descending and cut to 3,
        // row 1 (amount 1) is left out, giving 5, 4, 3.
        QFilter filter = new QFilter("id", "=", pk)
                .and(new QFilter("entry.amount", ">", "2").or(new QFilter("entry.text", "=", "a")));
        List<Object> seen = new ArrayList<>();
        try (DataSet rows = ORM.create().queryDataSet("test", type.getName(), "entry.id as f0, entry.seq, entry.amount",
                new QFilter[] { filter }, "entry.amount desc, entry.seq", 3)) {
            while (rows.hasNext()) {
                Row row = rows.next();
                int seq = ((Number) row.get("entry.seq")).intValue();
                // seq - 1 indexes the saved rows, checking that the f0 alias carries each entry
                // row's id.
                assertEquals(bill.getDynamicObjectCollection("entry").get(seq - 1).getPkValue(), row.get("f0"));
                seen.add(((BigDecimal) row.get("entry.amount")).intValue());
            }
        }
        assertEquals(Arrays.asList(5, 4, 3), seen);

        // Index 1 is seq 2, so its text changes from "b" to "B".
        bill.getDynamicObjectCollection("entry").get(1).set("text", "B");
        ORM.create().save(new DynamicObject[] { bill });
        // Two entry rows match ("B" and "e") but the count is 1, since it counts bills.
        assertEquals(1, ORM.create().count("test", type.getName(),
                new QFilter[] { new QFilter("entry.text", "in", new Object[] { "B", "e" }) }));
        // No row still holds "b" after the save.
        assertEquals(0, ORM.create().count("test", type.getName(), new QFilter[] { new QFilter("entry.text", "=", "b") }));
    }

    @Test
    void dataManagerReadsBillsByPageAndEntryRowsByKey() {
        IDataManager manager = DataManagerUtils.getDataManager(type);
        // Start 2 with page size 2 selects the third and fourth entry rows, seq 3 and 4.
        manager.setStartRowIndex(2);
        manager.setPageSize(2);
        DynamicObject read = (DynamicObject) manager.read(new Object[] { bill.getPkValue() })[0];
        DynamicObjectCollection rows = read.getDynamicObjectCollection("entry");
        assertEquals(Arrays.asList(3, 4), Arrays.asList(rows.get(0).getInt("seq"), rows.get(1).getInt("seq")));
        assertEquals(2, rows.getStartRowIndex());
        // The row count covers all five entry rows, not only the page.
        assertEquals(5, rows.getRowCount());
        EntryInfo info = read.getDataEntityState().getEntryInfo("entry");
        assertEquals(Arrays.asList(2, 2, 5), Arrays.asList(info.getStartRowIndex(), info.getPageSize(), info.getRowCount()));
        // A freshly read bill comes from the database and is not dirty.
        assertTrue(read.getDataEntityState().getFromDatabase());
        assertFalse(read.getDataEntityState().isDirty());

        Object fourth = bill.getDynamicObjectCollection("entry").get(3).getPkValue();
        Object[] entryRows = DataManagerUtils.getDataManager(bill.getDynamicObjectCollection("entry").getDynamicObjectType())
                .read(new Object[] { fourth, 42L });
        // Only one row comes back, so 42L matched no entry row.
        assertEquals(1, entryRows.length);
        assertEquals("d", ((DynamicObject) entryRows[0]).get("text"));
    }
}
