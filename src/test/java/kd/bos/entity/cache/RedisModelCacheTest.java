/*
 * Registers a bill type with a header, a qty default, an entry holding a sub-entry, and a tree
 * entry, then drives models of it through the Redis page cache. Each test stores a page with
 * storeNewPage or updateCache, then opens new PageModel instances on the same page id and checks
 * what they read, edit, move and store. One test reads the Redis keys directly to check expiry and
 * release. The type and request context are set once before all tests, and the context is cleared
 * after them.
 */
package kd.bos.entity.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.cache.Redis;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.exception.KDException;

/**
 * A page's model kept in Redis between requests: each request builds a new model for the same
 * entity name and page id, as the form runtime does.
 */
class RedisModelCacheTest {
    private static final String ENTITY = "page_cache_bill";

    /**
     * The caller's model: a form's data model of the registered bill type for one page.
     */
    static class PageModel extends AbstractFormDataModel {
        PageModel(String pageId) {
            super(ENTITY, pageId, new HashMap<>());
        }

        @Override
        public void fillReferenceData(Object[] dataEntities, IDataEntityType type) {
        }
    }

    @BeforeAll
    static void registerType() {
        RequestContext.set(new RequestContext());
        MainEntityType type = new MainEntityType(ENTITY);
        type.setPrimaryKey(new LongProp("id"));
        type.registerProperty(new TextProp("billno"));
        DecimalProp qty = new DecimalProp("qty");
        // This default is what a new bill's qty holds, and it is checked later after a round trip
        // through the cache.
        qty.setDefaultValue(new BigDecimal("1.50"));
        type.registerProperty(qty);
        EntryType rowType = new EntryType("entry");
        rowType.setPrimaryKey(new LongProp("id"));
        rowType.registerProperty(new DynamicProperty("seq", Integer.class));
        rowType.registerProperty(new TextProp("text"));
        rowType.registerProperty(new DecimalProp("amount"));
        SubEntryType subType = new SubEntryType("sub");
        subType.setPrimaryKey(new LongProp("id"));
        subType.registerProperty(new DynamicProperty("seq", Integer.class));
        subType.registerProperty(new TextProp("subtext"));
        // The sub-entry is registered on the entry's row type, so its rows hang under one entry
        // row, chosen by the entry's current row index.
        rowType.registerProperty(new SubEntryProp("sub", subType));
        type.registerProperty(new EntryProp("entry", rowType));
        TreeEntryType treeType = new TreeEntryType("tree");
        treeType.setPrimaryKey(new LongProp("id"));
        treeType.registerProperty(new DynamicProperty("seq", Integer.class));
        // pid holds the parent row's primary key, which the tree helper below follows to name each
        // row's parent.
        treeType.registerProperty(new DynamicProperty("pid", Long.class));
        treeType.registerProperty(new DynamicProperty("isGroupNode", Boolean.class));
        treeType.registerProperty(new TextProp("node"));
        type.registerProperty(new TreeEntryProp("tree", treeType));
        EntityMetadataCache.putDataEntityType(type);
    }

    @AfterAll
    static void endRequest() {
        RequestContext.set(null);
    }

    /**
     * The first request of a page: new data with rows "r0".."r(n-1)", stored by updateCache.
     */
    private static PageModel storeNewPage(String pageId, int rows, EntryInfo page) {
        PageModel model = new PageModel(pageId);
        model.createNewData();
        model.setValue("billno", "B-1");
        for (int i = 0; i < rows; i++) {
            model.createNewEntryRow("entry");
            model.setValue("text", "r" + i, i);
        }
        // A non-null page info makes the stored entry paged, so its few rows stand at the window's
        // offset, as the paged test reads them at 100 to 102.
        if (page != null) {
            model.getDataEntity().getDataEntityState().setEntryInfos(Collections.singletonMap("entry", page));
        }
        // Later models on this page id see only what updateCache writes here.
        model.updateCache();
        return model;
    }

    private static String texts(DynamicObject[] rows) {
        // Each row is written as text#seq, separated by spaces; seq shows the 1-based order
        // numbers the model assigned after each move.
        StringBuilder texts = new StringBuilder();
        for (DynamicObject row : rows) {
            texts.append(row.get("text")).append('#').append(row.get("seq")).append(' ');
        }
        return texts.toString().trim();
    }

    @Test
    void pageIsReadBackEditedThroughTheCacheAndSeenByTheNextRequest() {
        String pageId = UUID.randomUUID().toString();
        storeNewPage(pageId, 4, null);

        PageModel second = new PageModel(pageId);
        assertEquals("B-1", second.getValue("billno"));
        // BigDecimal equality compares scale too, so the cache must return 1.50, not 1.5.
        assertEquals(new BigDecimal("1.50"), second.getValue("qty"));
        assertEquals(4, second.getEntryRowCount("entry"));
        assertEquals("r1", second.getValue("text", 1));
        second.setValue("amount", new BigDecimal("7.25"), 1);
        // a sub-entry's rows are read by range, the end row left out and cut at the last row,
        // and moved
        second.setEntryCurrentRowIndex("entry", 0);
        // The sub rows go under entry row 0 (r0), the current row set just above.
        second.setValue("subtext", "s0", second.createNewEntryRow("sub"));
        second.setValue("subtext", "s1", second.createNewEntryRow("sub"));
        assertEquals(1, second.getEntryEntity("sub", 0, 1).length);
        assertEquals(2, second.getEntryEntity("sub", 0, 50).length);
        // Moving s0 to position 1 swaps the two sub rows.
        second.togetherMoveEntryRow("sub", new int[] { 0 }, 1);
        assertEquals("s1", second.getValue("subtext", 0));
        second.createNewEntryRow("entry");
        second.setValue("text", "r4", 4);
        second.deleteEntryRow("entry", 0);
        second.getEntryEntity("entry");
        // After r4 is added and r0 deleted the rows are r1, r2, r3, r4; moving row 1 (r2) up gives
        // r2, r1, r3, r4, with seq renumbered from 1.
        second.moveEntryRowUp("entry", 1);
        assertEquals("r2#1 r1#2 r3#3 r4#4", texts(second.getEntryEntity("entry").toArray(new DynamicObject[0])));
        // the block r2, r1 keeps its order when it lands after r3
        second.togetherMoveEntryRow("entry", new int[] { 0, 1 }, 2);
        second.updateCache();

        PageModel third = new PageModel(pageId);
        assertEquals(4, third.getEntryRowCount("entry"));
        assertEquals("r3#1 r2#2 r1#3 r4#4", texts(third.getEntryEntity("entry", 0, 4)));
        // The amount set on r1 follows it to index 2 after the moves.
        assertEquals(new BigDecimal("7.25"), third.getValue("amount", 2));
        third.release();
    }

    @Test
    void editsOfACachedPageAreChanges() {
        String pageId = UUID.randomUUID().toString();
        storeNewPage(pageId, 2, null);
        PageModel saved = new PageModel(pageId);
        // A model read from a page stored with new data still reports its data as changed.
        assertTrue(saved.getDataChanged());
        // Clearing the flag and storing it makes the next model start unchanged, so the next edit
        // is what sets it.
        saved.setDataChanged(false);
        saved.updateCache();
        PageModel second = new PageModel(pageId);
        assertFalse(second.getDataChanged());
        second.setValue("text", "x", 0);
        assertTrue(second.getDataChanged());
        // The third model reads the page that saved last stored; second's edit was never stored.
        PageModel third = new PageModel(pageId);
        third.deleteEntryData("entry");
        assertTrue(third.getDataChanged());
        third.release();
    }

    /** The tree's rows as "node<parent's node". */
    private static String tree(DynamicObjectCollection rows) {
        // Primary keys map to node texts so each row's pid resolves to its parent's text; a root's
        // pid matches no key and prints as null.
        Map<Object, Object> nodes = new HashMap<>();
        for (DynamicObject row : rows) {
            nodes.put(row.getPkValue(), row.get("node"));
        }
        StringBuilder tree = new StringBuilder();
        for (DynamicObject row : rows) {
            tree.append(row.get("node")).append('<').append(nodes.get(row.get("pid"))).append(' ');
        }
        return tree.toString().trim();
    }

    @Test
    void aTreeNodeIsDraggedWithItsChildThroughTheCache() {
        String pageId = UUID.randomUUID().toString();
        PageModel first = new PageModel(pageId);
        first.createNewData();
        first.setValue("node", "a", first.createNewEntryRow("tree"));
        // Row a is at index 0; insertEntryRow on the tree puts a1 under a at index 1, as the later
        // a1<a shows, and t follows at index 2.
        first.setValue("node", "a1", first.insertEntryRow("tree", 0));
        first.setValue("node", "t", first.createNewEntryRow("tree"));
        first.updateCache();

        PageModel second = new PageModel(pageId);
        // Dragging a (index 0) into t (index 2) carries its child a1 along, giving t, a, a1, with
        // a1 now at index 2.
        second.togetherMoveEntryRow("tree", new int[] { 0 }, 2, "into");
        assertEquals("t<null a<t a1<a", tree(second.getEntryEntity("tree")));
        assertEquals("a1", second.getValue("node", 2));
        second.setValue("node", "a1x", 2);
        // The rename made at a1's new index is stored, and the next model reads it with the same
        // parents.
        second.updateCache();
        PageModel third = new PageModel(pageId);
        assertEquals("t<null a<t a1x<a", tree(third.getEntryEntity("tree")));
        third.release();
    }

    @Test
    void rowsOfAPagedEntryAreReadOneByOneAndByRange() {
        String pageId = UUID.randomUUID().toString();
        // The window starts at row 100 with 3 rows out of 250, so the 3 stored rows r0 to r2 stand
        // at indexes 100 to 102.
        EntryInfo page = new EntryInfo();
        page.setStartRowIndex(100);
        page.setPageSize(3);
        page.setRowCount(250);
        PageModel first = storeNewPage(pageId, 3, page);
        first.getEntryEntity("entry").setStartRowIndex(100);

        PageModel second = new PageModel(pageId);
        // The count is the page info's 250, not the 3 rows held.
        assertEquals(250, second.getEntryRowCount("entry"));
        assertEquals("r1", second.getEntryRowEntity("entry", 101).get("text"));
        // seq is the absolute index plus one, so row 101 gets 102.
        assertEquals(102, second.getEntryRowEntity("entry", 101).get("seq"));
        // Row 99 lies before the window and comes back null.
        assertNull(second.getEntryRowEntity("entry", 99));
        // The range 101 to 103 leaves the end out, giving rows 101 and 102.
        assertEquals("r1#102 r2#103", texts(second.getEntryEntity("entry", 101, 103)));
        EntryInfo info = second.getEntryPageInfo("entry");
        assertEquals(100, info.getStartRowIndex());
        assertEquals(3, info.getPageSize());
        assertEquals(Integer.valueOf(250), info.getRowCount());
        second.release();
    }

    @Test
    void pageExpiresAndIsReleased() {
        String pageId = UUID.randomUUID().toString();
        storeNewPage(pageId, 1, null);
        // The page uses three keys: the model, its entry rows and the big-object flag, each
        // prefixed with the account id and ending with the page id.
        String prefix = CacheKeyUtil.getAcctId() + ".pagecache.model." + ENTITY + ".";
        String[] keys = { prefix + pageId, prefix + "entry." + pageId,
                CacheKeyUtil.getAcctId() + ".redismodelcache.isbigobject." + ENTITY + "." + pageId };

        // A fresh model on the page sets the TTL of all three keys; the check accepts any
        // remaining time in (0, 120].
        new PageModel(pageId).cacheExpireAfter(120);
        for (String key : keys) {
            long ttl = Redis.getClient().ttl(key);
            assertTrue(ttl > 0 && ttl <= 120, key + " " + ttl);
        }

        // Release by yet another model deletes all three keys, so exists counts 0 and a later read
        // fails with the page-invalid error code and a message naming the page id.
        new PageModel(pageId).release();
        assertEquals(0, Redis.getClient().exists(keys));
        KDException e = assertThrows(KDException.class, () -> new PageModel(pageId).getValue("billno"));
        assertEquals("bos.pageCacheInvalid", e.getErrorCode().getCode());
        assertTrue(e.getMessage().startsWith("页面未初始化或者已经过期") && e.getMessage().contains(pageId), e.getMessage());
    }
}
