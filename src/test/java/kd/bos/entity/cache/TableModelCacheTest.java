/*
 * Runs the form data model against the database table cache, which useTableCache turns on. The
 * bill type maps its header, entry and base-data records to their own tables on the test route.
 * Each test stores a page with updateCache, then builds new PageModel instances on that page id to
 * read, edit, move, filter and release it. Each one checks both the model and the raw cache-table
 * rows that tableRows summarises. Bills read with a page size of 5 show how rows beyond the loaded
 * batch are copied into the cache table and combined with the loaded ones.
 */
package kd.bos.entity.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.property.entryfilter.EntryFilterItemInfo;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.entity.property.entryfilter.EntrySortItemInfo;
import kd.bos.orm.ORM;
import kd.bos.orm.datamanager.DataManagerUtils;
import kd.bos.orm.datamanager.IDataManager;

/**
 * A page's model kept in the database table cache between requests: each request builds a new
 * model for the same entity name and page id. The bill type is persisted in tables of its own
 * (t_tcbill_x, t_tcentry_x), which the paged and filter jobs read through the ORM.
 */
class TableModelCacheTest {
    private static final DBRoute ROUTE = new DBRoute("test");
    /**
     * The nanoTime suffix is part of the entity and table names, so different runs do not share
     * tables or cached types.
     */
    private static final String SUFFIX = Long.toHexString(System.nanoTime());
    private static final String ENTITY = "table_cache_bill_" + SUFFIX;
    /**
     * This is the cache table for pages of bills with numeric keys; a string-keyed bill goes to
     * t_bos_modeldata_spk_v2 instead, as aBillWithAStringKeyIsKeptInTheStringKeyTable shows.
     */
    private static final String CACHE_TABLE = "t_bos_modeldata_v2";
    /** The numbers of the base-data records 1, 2 and 3 the rows refer to. */
    private static final String[] MATERIALS = { "cap", "ink", "pen" };

    /**
     * The caller's model: a form's data model that keeps its page in the table cache.
     */
    static class PageModel extends AbstractFormDataModel {
        PageModel(String pageId) {
            this(ENTITY, pageId);
        }

        /**
         * Taking an entity name lets the tests with their own types (string key, tree) use the
         * same model.
         */
        PageModel(String entityName, String pageId) {
            super(entityName, pageId, new HashMap<>());
        }

        @Override
        public boolean useTableCache() {
            // Returning true moves the model's page storage from Redis to the database table.
            return true;
        }

        @Override
        public void fillReferenceData(Object[] dataEntities, IDataEntityType type) {
        }
    }

    @BeforeAll
    static void registerType() {
        RequestContext.set(new RequestContext());
        MainEntityType type = new MainEntityType(ENTITY);
        // Aliases name the table of each type and the column of each property; the CREATE TABLE
        // statements below must use the same names.
        type.setAlias("t_tcbill_" + SUFFIX);
        type.setDBRouteKey("test");
        type.setPrimaryKey(alias(new LongProp("id"), "fid"));
        type.registerProperty(alias(new TextProp("billno"), "fbillno"));
        EntryType rowType = new EntryType("entry");
        rowType.setAlias("t_tcentry_" + SUFFIX);
        rowType.setPrimaryKey(alias(new LongProp("id"), "fentryid"));
        rowType.registerProperty(alias(new DynamicProperty("seq", Integer.class), "fseq"));
        rowType.registerProperty(alias(new TextProp("text"), "ftext"));
        rowType.registerProperty(alias(new DecimalProp("amount"), "famount"));
        BasedataEntityType material = new BasedataEntityType(ENTITY + "_material");
        material.setAlias("t_tcmaterial_" + SUFFIX);
        material.setPrimaryKey(alias(new LongProp("id"), "fid"));
        material.registerProperty(alias(new TextProp("number"), "fnumber"));
        // The base-data field finds its record through material_id, stored in fmaterialid, and
        // filters on material.number reach the record table's fnumber.
        rowType.registerProperty(new BasedataProp("material", material));
        rowType.registerProperty(alias(new DynamicProperty("material_id", Long.class), "fmaterialid"));
        type.registerProperty(new EntryProp("entry", rowType));
        EntityMetadataCache.putDataEntityType(type);
        DB.execute(ROUTE, "CREATE TABLE t_tcbill_" + SUFFIX + " (fid bigint primary key, fbillno varchar(50))");
        DB.execute(ROUTE, "CREATE TABLE t_tcentry_" + SUFFIX + " (fentryid bigint primary key, fid bigint, fseq int,"
                + " ftext varchar(50), famount numeric(19,6), fmaterialid bigint)");
        DB.execute(ROUTE, "CREATE TABLE t_tcmaterial_" + SUFFIX + " (fid bigint primary key, fnumber varchar(50))");
        // Records 1, 2 and 3 get the numbers cap, ink and pen, so record id k has number
        // MATERIALS[k - 1].
        for (int i = 0; i < MATERIALS.length; i++) {
            DB.execute(ROUTE, "INSERT INTO t_tcmaterial_" + SUFFIX + " VALUES (?, ?)",
                    new SqlParameter[] { new SqlParameter("fid", Types.BIGINT, i + 1L),
                            new SqlParameter("fnumber", Types.VARCHAR, MATERIALS[i]) });
        }
    }

    /**
     * Sets the column alias and returns the same property, so it can wrap a constructor call
     * inline.
     */
    private static DynamicProperty alias(DynamicProperty property, String alias) {
        property.setAlias(alias);
        return property;
    }

    @AfterAll
    static void dropTables() {
        // One DROP with three names removes every table made for the run.
        DB.execute(ROUTE, "DROP TABLE IF EXISTS t_tcbill_" + SUFFIX + ", t_tcentry_" + SUFFIX + ", t_tcmaterial_"
                + SUFFIX);
        RequestContext.set(null);
    }

    private static String texts(DynamicObject[] rows) {
        StringBuilder texts = new StringBuilder();
        for (DynamicObject row : rows) {
            texts.append(row.get("text")).append('#').append(row.get("seq")).append(' ');
        }
        return texts.toString().trim();
    }

    /** The page's rows in the cache table: "live/deleted" counts of the entry, and the root rows. */
    private static String tableRows(String pageId) {
        // Rows whose fentrykey is the entity name are the page's root rows and print as root; a
        // row deleted in the model stays with fisdel 1, so entry:0=4 entry:1=1 means four live
        // entry rows and one deleted.
        return DB.query(ROUTE, "SELECT fentrykey, fisdel, count(*) FROM " + CACHE_TABLE
                + " WHERE fpageid = ? GROUP BY fentrykey, fisdel ORDER BY fentrykey, fisdel",
                new SqlParameter[] { new SqlParameter("fpageid", Types.VARCHAR, pageId) }, rs -> {
                    StringBuilder rows = new StringBuilder();
                    while (rs.next()) {
                        rows.append(rs.getString(1).equals(ENTITY) ? "root" : rs.getString(1)).append(':')
                                .append(rs.getString(2)).append('=').append(rs.getInt(3)).append(' ');
                    }
                    return rows.toString().trim();
                });
    }

    @Test
    void pageIsStoredInTheTableReadBackAndItsRowsEditedThere() {
        String pageId = UUID.randomUUID().toString();
        PageModel first = new PageModel(pageId);
        first.createNewData();
        first.setValue("billno", "B-1");
        for (int i = 0; i < 3; i++) {
            first.createNewEntryRow("entry");
            first.setValue("text", "r" + i, i);
        }
        first.updateCache();
        // Once a page is stored the cache table exists, holding one root row and three entry rows
        // for the page.
        assertTrue(DB.exitsTable(ROUTE, CACHE_TABLE));
        assertEquals("entry:0=3 root:0=1", tableRows(pageId));

        // the rows of a bill never saved are filtered in the table
        PageModel filtered = new PageModel(pageId);
        EntryQueryParam param = new EntryQueryParam();
        // Filtering out r1 leaves row indexes 0 and 2.
        param.getFilterItems().add(new EntryFilterItemInfo("text", "<>", new Object[] { "r1" }));
        filtered.filterEntry("entry", param);
        assertEquals(Arrays.asList(0, 2), filtered.getFilterEntryRowKeys("entry", 0, 100));

        PageModel second = new PageModel(pageId);
        assertEquals("B-1", second.getValue("billno"));
        assertEquals(3, second.getEntryRowCount("entry"));
        assertEquals("r1", second.getValue("text", 1));
        second.setValue("amount", new BigDecimal("7.25"), 1);
        second.setValue("text", "r3", second.createNewEntryRow("entry"));
        // Inserting at index 1 pushes r1 and the rows after it down: r0, ins, r1, r2, r3.
        second.setValue("text", "ins", second.insertEntryRow("entry", 1));
        second.deleteEntryRow("entry", 0);
        // Deleting r0 leaves ins, r1, r2, r3; the table already holds these edits before
        // updateCache, with r0 kept as a deleted row.
        assertEquals("entry:0=4 entry:1=1 root:0=1", tableRows(pageId));
        // Moving row 2 (r2) up gives ins, r2, r1, r3.
        second.moveEntryRowUp("entry", 2);
        // the block ins, r2 keeps its order when it lands after r3
        second.togetherMoveEntryRow("entry", new int[] { 0, 1 }, 3);
        second.updateCache();

        PageModel third = new PageModel(pageId);
        assertEquals(4, third.getEntryRowCount("entry"));
        // Moving the block to 3 gives r1, r3, ins, r2, so r1's amount of 7.25 is now at index 0.
        assertEquals("r1#1 r3#2 ins#3 r2#4", texts(third.getEntryEntity("entry", 0, 4)));
        assertEquals(new BigDecimal("7.25"), third.getValue("amount", 0));
        third.release();
    }

    @Test
    void rowsSetOnTopAndRowsEditedInTheWholeDataAreKept() {
        String pageId = UUID.randomUUID().toString();
        PageModel first = new PageModel(pageId);
        first.createNewData();
        for (int i = 0; i < 4; i++) {
            first.setValue("text", "r" + i, first.createNewEntryRow("entry"));
        }
        first.updateCache();

        PageModel second = new PageModel(pageId);
        // Rows 1 and 3 (r1, r3) go to the top in the order given and the rest keep theirs: r1, r3,
        // r0, r2.
        second.setEntryRowTop("entry", new int[] { 1, 3 });
        assertEquals("r1#1 r3#2 r0#3 r2#4", texts(second.getEntryEntity("entry", 0, 4)));
        second.updateCache();

        PageModel third = new PageModel(pageId);
        // The edits below follow a load of the whole data, and the fourth model must still read
        // them.
        third.getDataEntity(true);
        // Index 1 is r3, renamed x3; the new row is appended, and deleting index 0 (r1) leaves x3,
        // r0, r2, new.
        third.setValue("text", "x3", 1);
        third.setValue("text", "new", third.createNewEntryRow("entry"));
        third.deleteEntryRow("entry", 0);
        third.updateCache();
        PageModel fourth = new PageModel(pageId);
        assertEquals("x3#1 r0#2 r2#3 new#4", texts(fourth.getEntryEntity("entry", 0, 4)));
        fourth.release();
    }

    /**
     * A bill saved with rows "d1".."d12", and the caller's paged load of it: the bill with its
     * first 5 rows and the entry's paging. Row i refers to the record numbered MATERIALS[i % 3],
     * but row 12 to none.
     */
    private static DynamicObject pagedBill() {
        // The type registered in registerType is read back to build the bill.
        MainEntityType type = EntityMetadataCache.getDataEntityType(ENTITY);
        DynamicObject bill = (DynamicObject) type.createInstance();
        bill.set("billno", "P-1");
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entry");
        for (int i = 1; i <= 12; i++) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            row.set("seq", i);
            row.set("text", "d" + i);
            row.set("amount", BigDecimal.valueOf(i));
            // Row 12 gets no record, so only it has an empty base-data field later; rows 1 to 11
            // get ids 2, 3, 1, 2, ... from i % 3 + 1.
            row.set("material_id", i < 12 ? i % 3 + 1L : null);
            rows.add(row);
        }
        // The saved bill is then read back by its primary key through the type's data manager.
        ORM.create().save(new DynamicObject[] { bill });
        IDataManager manager = DataManagerUtils.getDataManager(type);
        // A page size of 5 makes read return the bill with rows d1 to d5 loaded and the entry
        // paged.
        manager.setPageSize(5);
        return (DynamicObject) manager.read(new Object[] { bill.getPkValue() })[0];
    }

    /**
     * A new page whose model is created with the paged bill and stored in the table cache.
     */
    private static String pageOfPagedBill() {
        DynamicObject bill = pagedBill();
        String pageId = UUID.randomUUID().toString();
        PageModel first = new PageModel(pageId);
        // Creating the page from the paged bill copies all twelve rows into the cache table, as
        // entry:0=12 in the next test shows.
        first.createNewData(bill);
        first.updateCache();
        return pageId;
    }

    @Test
    void pagedBillIsCopiedIntoTheTableAndItsLaterRowsAreReadEditedAndDeleted() {
        String pageId = pageOfPagedBill();
        assertEquals("entry:0=12 root:0=1", tableRows(pageId));

        PageModel second = new PageModel(pageId);
        // The count and the read at index 8 cover rows past the 5 loaded ones.
        assertEquals(12, second.getEntryRowCount("entry"));
        assertEquals("d2", second.getValue("text", 1));
        assertEquals("d9", second.getValue("text", 8));
        second.setValue("text", "edited", 8);
        // Index 10 is d11, and its primary key is kept to check the list of deleted rows.
        Object d11 = second.getEntryRowEntity("entry", 10).getPkValue();
        second.deleteEntryRow("entry", 10);
        second.updateCache();

        PageModel third = new PageModel(pageId);
        assertEquals(11, third.getEntryRowCount("entry"));
        // After d11 is deleted, rows 7 to 10 are d8, the edited d9, d10 and d12, renumbered 8 to
        // 11.
        assertEquals("d8#8 edited#9 d10#10 d12#11", texts(third.getEntryEntity("entry", 7, 11)));
        assertEquals(Arrays.asList(d11), third.getAlreadyDelEntryRows("entry"));
        // the whole data holds the first batch and the edited row; the model keeps the other
        // rows of the paged entry in the table
        assertEquals(6, third.getDataEntity(true).getDynamicObjectCollection("entry").size());
        third.setValue("text", "first", 0);
        // d12 is now at index 10 and lives only in the table, yet it reads and edits like a loaded
        // row.
        assertEquals("d12", third.getValue("text", 10));
        third.setValue("text", "e12", 10);
        Object d3 = third.getEntryRowEntity("entry", 2).getPkValue();
        // Deleting d3 leaves first, d2, d4, d5, d6, d7, d8, edited, d10, e12, and the new row
        // makes eleven.
        third.deleteEntryRow("entry", 2);
        third.setValue("text", "new", third.createNewEntryRow("entry"));
        // Moving index 7 (edited) up puts it before d8; moving d2 (index 1) to 2 places it after
        // d4.
        third.moveEntryRowUp("entry", 7);
        third.togetherMoveEntryRow("entry", new int[] { 1 }, 2);
        third.updateCache();

        PageModel fourth = new PageModel(pageId);
        assertEquals("first#1 d4#2 d2#3 d5#4 d6#5 d7#6 edited#7 d8#8 d10#9 e12#10 new#11",
                texts(fourth.getEntryEntity("entry", 0, 11)));
        // Both deleted rows are listed, and the table keeps them as two rows with fisdel 1.
        assertEquals(Arrays.asList(d3, d11), fourth.getAlreadyDelEntryRows("entry"));
        assertEquals("entry:0=11 entry:1=2 root:0=1", tableRows(pageId));
        fourth.release();
    }

    /**
     * Rows of the first batch and rows only in the persisted bill are filtered, sorted and paged
     * together; an edited row counts with its edited values.
     */
    @Test
    void filterSortAndSearchCoverTheTableAndThePersistedBill() {
        String pageId = pageOfPagedBill();
        PageModel second = new PageModel(pageId);
        // Index 1 (d2, loaded) becomes 50, index 7 (d8, not loaded) becomes 100, and index 8 (d9)
        // drops from 9 to 3.
        second.setValue("amount", new BigDecimal(50), 1);
        second.setValue("amount", new BigDecimal(100), 7);
        second.setValue("amount", new BigDecimal(3), 8);
        second.updateCache();

        PageModel third = new PageModel(pageId);
        EntryQueryParam param = new EntryQueryParam();
        param.getFilterItems().add(new EntryFilterItemInfo("amount", ">", new Object[] { 6 }));
        // Sort direction 2 orders amounts descending, as the expected keys show.
        param.getSortItems().add(new EntrySortItemInfo("amount", 2));
        third.filterEntry("entry", param);
        assertTrue(third.isFilterAndSortModel("entry"));
        // Amounts above 6 are at indexes 1 (50), 6 (7), 7 (100), 9 (10), 10 (11) and 11 (12),
        // while d9 is out at 3; descending order gives 7, 1, 11, 10, 9, 6.
        assertEquals(6, third.getFilterEntryRowCount("entry"));
        assertEquals(Arrays.asList(7, 1, 11, 10, 9, 6), third.getFilterEntryRowKeys("entry", 0, 100));
        assertEquals("d8#8 d2#2 d12#12", texts(third.getFilterEntryRows("entry", 0, 3)));
        // The range 4 to 6 takes the fifth and sixth filtered rows, d10 and d7.
        assertEquals("d10#10 d7#7", texts(third.getFilterEntryRows("entry", 4, 6)));
        // Keys 6 and 1 stand at filtered positions 5 and 1; both calls answer in filtered order,
        // not in the order of the keys passed.
        assertEquals(Arrays.asList(1, 5), third.getFilterIndexByRowKeys("entry", Arrays.asList(6, 1)));
        assertEquals(Arrays.asList(1, 11, 6), third.filterSortByRowKeys("entry", Arrays.asList(6, 11, 1)));

        EntryQueryParam search = new EntryQueryParam();
        search.getFilterItems().add(new EntryFilterItemInfo("amount", ">", new Object[] { 6 }));
        EntryFilterItemInfo searchField = new EntryFilterItemInfo();
        searchField.setSearchFieldName("text");
        search.setSearchFieldItemInfo(searchField);
        // With no sort item, the distinct texts of the six filtered rows come in string order,
        // d10, d11, d12, d2, d7, d8, and the two ranges split them three and three.
        assertEquals(Arrays.asList("d10", "d11", "d12"), third.searchEntryFieldData("entry", search, 0, 3));
        assertEquals(Arrays.asList("d2", "d7", "d8"), third.searchEntryFieldData("entry", search, 3, 6));
        third.release();
    }

    /**
     * A base-data field's number, read from the record's table, filters, sorts and searches the
     * rows of the persisted bill.
     */
    @Test
    void filterSortAndSearchReadTheNumberOfTheReferencedRecord() {
        String pageId = pageOfPagedBill();

        PageModel second = new PageModel(pageId);
        EntryQueryParam param = new EntryQueryParam();
        param.getFilterItems().add(new EntryFilterItemInfo("material.number", "in", "ink", "pen"));
        param.getSortItems().add(new EntrySortItemInfo("material.number", 2));
        second.filterEntry("entry", param);
        // Row index r holds d(r+1) with record (r + 1) % 3 + 1, so ink is on rows 0, 3, 6, 9 and
        // pen on 1, 4, 7, 10. Descending order puts pen first with each group in row order, and
        // the cap rows 2, 5, 8 drop out.
        assertEquals(Arrays.asList(1, 4, 7, 10, 0, 3, 6, 9), second.getFilterEntryRowKeys("entry", 0, 100));

        EntryQueryParam empty = new EntryQueryParam();
        empty.getFilterItems().add(new EntryFilterItemInfo("material.number", EntryFilterItemInfo.IS_NULL));
        second.filterEntry("entry", empty);
        // Only row 11 (d12) has no record, so only its number is null.
        assertEquals(Arrays.asList(11), second.getFilterEntryRowKeys("entry", 0, 100));

        EntryQueryParam search = new EntryQueryParam();
        EntryFilterItemInfo searchField = new EntryFilterItemInfo();
        searchField.setSearchFieldName("material.number");
        search.setSearchFieldItemInfo(searchField);
        // The search lists each referenced number once, in ascending order: cap, ink, pen.
        assertEquals(Arrays.asList(MATERIALS), second.searchEntryFieldData("entry", search, 0, 10));
        second.release();
    }

    @Test
    void releaseRemovesThePageAndPagesOlderThanADay() {
        String pageId = UUID.randomUUID().toString();
        PageModel first = new PageModel(pageId);
        first.createNewData();
        first.createNewEntryRow("entry");
        first.updateCache();
        String oldPage = UUID.randomUUID().toString();
        String otherPage = UUID.randomUUID().toString();
        // Two bare root rows, holding only page id, entry key and creation time, are written for
        // two other pages.
        String insert = "INSERT INTO " + CACHE_TABLE + " (fpageid, fentrykey, fcreatetime) VALUES (?, ?, ?)";
        long now = System.currentTimeMillis();
        // oldPage is 25 hours old, past a day, and otherPage 23 hours, within it.
        DB.execute(ROUTE, insert, new SqlParameter[] { new SqlParameter("fpageid", Types.VARCHAR, oldPage),
                new SqlParameter("fentrykey", Types.VARCHAR, ENTITY),
                new SqlParameter("fcreatetime", Types.TIMESTAMP, new Date(now - 25 * 3600 * 1000L)) });
        DB.execute(ROUTE, insert, new SqlParameter[] { new SqlParameter("fpageid", Types.VARCHAR, otherPage),
                new SqlParameter("fentrykey", Types.VARCHAR, ENTITY),
                new SqlParameter("fcreatetime", Types.TIMESTAMP, new Date(now - 23 * 3600 * 1000L)) });

        // Releasing removes this page's rows and those of pages older than a day, so oldPage goes
        // and otherPage stays.
        new PageModel(pageId).release();
        assertEquals("", tableRows(pageId));
        assertEquals("", tableRows(oldPage));
        assertEquals("root:0=1", tableRows(otherPage));
        // After release, a new model on the page has no data loaded.
        assertFalse(new PageModel(pageId).isDataLoaded());
        // otherPage survives release, so the test deletes its row itself.
        DB.execute(ROUTE, "DELETE FROM " + CACHE_TABLE + " WHERE fpageid = ?",
                new SqlParameter[] { new SqlParameter("fpageid", Types.VARCHAR, otherPage) });
    }

    @Test
    void aBillWithAStringKeyIsKeptInTheStringKeyTable() {
        MainEntityType type = new MainEntityType(ENTITY + "_spk");
        type.setDBRouteKey("test");
        // VarcharProp keys on both the bill and the entry send the page to the string-key cache
        // table.
        type.setPrimaryKey(new VarcharProp("id"));
        type.registerProperty(new TextProp("billno"));
        EntryType rowType = new EntryType("entry");
        rowType.setPrimaryKey(new VarcharProp("id"));
        rowType.registerProperty(new DynamicProperty("seq", Integer.class));
        rowType.registerProperty(new TextProp("text"));
        type.registerProperty(new EntryProp("entry", rowType));
        EntityMetadataCache.putDataEntityType(type);
        String pageId = UUID.randomUUID().toString();
        PageModel first = new PageModel(type.getName(), pageId);
        first.createNewData();
        first.setValue("text", "x", first.createNewEntryRow("entry"));
        first.updateCache();

        // The page has two rows there: one root row and one entry row.
        assertEquals(2, (int) DB.query(ROUTE, "SELECT count(*) FROM t_bos_modeldata_spk_v2 WHERE fpageid = ?",
                new SqlParameter[] { new SqlParameter("fpageid", Types.VARCHAR, pageId) }, rs -> rs.next() ? rs.getInt(1) : 0));
        PageModel second = new PageModel(type.getName(), pageId);
        assertEquals("x", second.getValue("text", 0));
        second.release();
    }

    /** A tree node moved up past a sibling with children, as a block in the table. */
    @Test
    void aTreeNodeMovesUpPastALargerSiblingInTheTable() {
        MainEntityType type = new MainEntityType(ENTITY + "_tree");
        type.setDBRouteKey("test");
        type.setPrimaryKey(new LongProp("id"));
        TreeEntryType treeType = new TreeEntryType("tree");
        treeType.setPrimaryKey(new LongProp("id"));
        treeType.registerProperty(new DynamicProperty("seq", Integer.class));
        treeType.registerProperty(new DynamicProperty("pid", Long.class));
        treeType.registerProperty(new DynamicProperty("isGroupNode", Boolean.class));
        treeType.registerProperty(new TextProp("text"));
        type.registerProperty(new TreeEntryProp("tree", treeType));
        EntityMetadataCache.putDataEntityType(type);
        // The tenant id is part of the switch property's name below, so the switch applies to this
        // tenant.
        RequestContext context = new RequestContext();
        context.setTenantId("tablecache_" + SUFFIX);
        RequestContext.set(context);
        // With batch move on for the tenant, a moved tree row travels as a block with its
        // children.
        System.setProperty(context.getTenantId() + "_datamodel.treeentry.batchmove", "true");
        String pageId = UUID.randomUUID().toString();
        try {
            PageModel first = new PageModel(type.getName(), pageId);
            first.createNewData();
            first.setValue("text", "r1", first.createNewEntryRow("tree"));
            // c1 goes under r1, so the order is r1, c1, r2.
            first.setValue("text", "c1", first.insertEntryRow("tree", 0));
            first.setValue("text", "r2", first.createNewEntryRow("tree"));
            first.updateCache();

            PageModel second = new PageModel(type.getName(), pageId);
            // Moving r2 up passes r1 together with its child c1 in one step, giving r2, r1, c1.
            second.moveEntryRowUp("tree", 2);
            second.updateCache();
            assertEquals("r2#1 r1#2 c1#3", texts(new PageModel(type.getName(), pageId).getEntryEntity("tree", 0, 3)));

            // dragged into r2, r1 becomes its child and keeps its own
            PageModel third = new PageModel(type.getName(), pageId);
            third.togetherMoveEntryRow("tree", new int[] { 1 }, 0, "into");
            third.updateCache();
            DynamicObject[] rows = new PageModel(type.getName(), pageId).getEntryEntity("tree", 0, 3);
            // r1's parent is now r2, and c1's parent is still r1.
            assertEquals(rows[0].getPkValue(), rows[1].get("pid"));
            assertEquals(rows[1].getPkValue(), rows[2].get("pid"));
        } finally {
            new PageModel(type.getName(), pageId).release();
            System.clearProperty(context.getTenantId() + "_datamodel.treeentry.batchmove");
            // A new empty context replaces the tenant one, so tests run afterwards do not carry
            // this tenant id.
            RequestContext.set(new RequestContext());
        }
    }
}
