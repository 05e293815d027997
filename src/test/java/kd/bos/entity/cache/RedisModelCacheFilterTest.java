/*
 * Stores a bill with two entries in the Redis page cache through one model, then opens new models
 * on the same page id. Those models filter, sort and search, add a row, and pass the entry's grid
 * state to a later model. The type is put in EntityMetadataCache before any model is built, and
 * each later model reads only what the last updateCache stored, so the steps run in order. The
 * finally block releases the page and clears the request context.
 */
package kd.bos.entity.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.entryfilter.EntryFilterItemInfo;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.entity.property.entryfilter.EntrySortItemInfo;

/**
 * Filter, sort and quick search on entries whose rows live in the Redis page cache: the models
 * that run them have no local data, only the entity name and page id of a stored page.
 */
class RedisModelCacheFilterTest {
    private static final String ENTITY = "filter_cache_bill";

    /**
     * The caller's model. The entry's grid state (current row, filter) is view state that the form
     * runtime keeps between requests and hands to the next request's model.
     */
    static class PageModel extends AbstractFormDataModel {
        PageModel(String pageId) {
            super(ENTITY, pageId, new HashMap<>());
        }

        @Override
        public void fillReferenceData(Object[] dataEntities, IDataEntityType type) {
        }

        String gridState(String entryKey) {
            // The entry's state is turned into JSON here and read back by restoreGridState, as it
            // would travel between requests.
            return SerializationUtils.toJsonString(getEntryState(entryKey));
        }

        @SuppressWarnings("unchecked")
        void restoreGridState(String entryKey, String json) {
            setEntryGridState(entryKey, SerializationUtils.fromJsonString(json, Map.class));
        }
    }

    /**
     * Property names are prefixed with the entry name, so entry e has etext and eamount and entry
     * n has ntext and namount.
     */
    private static EntryType entryType(String name) {
        EntryType rowType = new EntryType(name);
        rowType.setPrimaryKey(new LongProp("id"));
        rowType.registerProperty(new DynamicProperty("seq", Integer.class));
        rowType.registerProperty(new TextProp(name + "text"));
        rowType.registerProperty(new DecimalProp(name + "amount"));
        return rowType;
    }

    private static EntryQueryParam amountAbove(String entryKey, int amount) {
        EntryQueryParam param = new EntryQueryParam();
        param.getFilterItems().add(new EntryFilterItemInfo(entryKey + "amount", ">", amount));
        return param;
    }

    @Test
    void entryInThePageCacheIsFilteredSortedAndSearched() {
        RequestContext.set(new RequestContext());
        MainEntityType type = new MainEntityType(ENTITY);
        type.setPrimaryKey(new LongProp("id"));
        type.registerProperty(new TextProp("billno"));
        type.registerProperty(new EntryProp("e", entryType("e")));
        type.registerProperty(new EntryProp("n", entryType("n")));
        EntityMetadataCache.putDataEntityType(type);

        String pageId = UUID.randomUUID().toString();
        PageModel first = new PageModel(pageId);
        try {
            first.createNewData();
            first.setValue("billno", "B-7");
            // Row i of entry e gets texts[i] and amounts[i]; entry n gets only the same amounts.
            String[] texts = { "pear", "apple", "pear", "fig", "apple", "plum" };
            int[] amounts = { 5, 12, 20, 1, 9, 3 };
            for (int i = 0; i < texts.length; i++) {
                first.createNewEntryRow("e");
                first.setValue("etext", texts[i], i);
                first.setValue("eamount", new BigDecimal(amounts[i]), i);
                first.createNewEntryRow("n");
                first.setValue("namount", new BigDecimal(amounts[i]), i);
            }
            // Row 3 (fig) loses its amount, so it fails amount > 4 below and is the one row the
            // null filter finds.
            first.setValue("eamount", null, 3);
            first.updateCache();

            // amount > 4 and the header's billno, read through each cached row's parent; amount descending
            PageModel second = new PageModel(pageId);
            EntryQueryParam param = amountAbove("e", 4);
            param.getFilterItems().add(new EntryFilterItemInfo("billno", "=", "B-7"));
            param.getSortItems().add(new EntrySortItemInfo("eamount", EntrySortItemInfo.SORT_DESC));
            second.filterEntry("e", param);
            // Rows 0, 1, 2 and 4 (amounts 5, 12, 20, 9) pass, while row 3 is null and row 5 is 3;
            // sorted descending they give keys 2, 1, 4, 0.
            assertEquals(4, second.getFilterEntryRowCount("e"));
            assertEquals(Arrays.asList(2, 1, 4, 0), second.getFilterEntryRowKeys("e", 0, 10));
            // Filtered positions 1 and 2 are rows 1 and 4, both apple; seq is the row index plus
            // one.
            DynamicObject[] rows = second.getFilterEntryRows("e", 1, 3);
            assertEquals("apple#2 apple#5", rows[0].get("etext") + "#" + rows[0].get("seq") + " "
                    + rows[1].get("etext") + "#" + rows[1].get("seq"));
            EntryFilterItemInfo search = new EntryFilterItemInfo();
            search.setSearchFieldName("etext");
            param.setSearchFieldItemInfo(search);
            // The search gives each distinct text of the filtered rows once, in their sorted
            // order: pear from row 2 comes before apple from row 1.
            assertEquals(Arrays.asList("pear", "apple"), second.searchEntryFieldData("e", param, 0, 10));

            // A second filtered entry keeps its own view when a row is added to the first.
            second.filterEntry("n", amountAbove("n", 10));
            // The new e row, index 6, is appended to e's filtered keys, while n keeps rows 1 and
            // 2, its only amounts above 10 (12 and 20).
            second.createNewEntryRow("e");
            assertEquals(Arrays.asList(2, 1, 4, 0, 6), second.getFilterEntryRowKeys("e", 0, 10));
            assertEquals(Arrays.asList(1, 2), second.getFilterEntryRowKeys("n", 0, 10));
            second.updateCache();

            // The next request's model is in filter mode only once it gets the grid state back.
            PageModel third = new PageModel(pageId);
            assertFalse(third.isFilterAndSortModel("e"));
            // Before the grid state is restored the new model is not in filter mode; after it, the
            // model has e's five filtered rows, led by row 2 (pear).
            third.restoreGridState("e", second.gridState("e"));
            assertEquals(5, third.getFilterEntryRowCount("e"));
            assertEquals("pear", third.getFilterEntryRows("e", 0, 1)[0].get("etext"));

            // A null amount comes back null, not zero, and is found as null.
            PageModel fourth = new PageModel(pageId);
            assertNull(fourth.getValue("eamount", 3));
            EntryQueryParam isNull = new EntryQueryParam();
            isNull.getFilterItems().add(new EntryFilterItemInfo("eamount", EntryFilterItemInfo.IS_NULL));
            fourth.filterEntry("e", isNull);
            assertEquals(Arrays.asList(3), fourth.getFilterEntryRowKeys("e", 0, 10));
        } finally {
            // Releasing the first model removes the page, which every model here shares through
            // its page id.
            first.release();
            RequestContext.set(null);
        }
    }
}
