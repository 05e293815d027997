/*
 * Tests the entry filter of a form data model. Helpers fill an in-memory bill with an "items"
 * entry and a "subs" sub-entry, apply a query of filter and sort items with filterEntry, and read
 * the resulting view of row keys back by page, by count and by key. The view is expected to follow
 * later row inserts, deletes and copies, and a sub-entry's view belongs to its parent's current
 * row. The same query is also turned into a database filter through FilterBuilder to check the
 * field paths it names. Every test relies on the entity type registered once before all tests.
 */
package kd.bos.entity.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.entryfilter.EntryFilterItemInfo;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.entity.property.entryfilter.EntrySortItemInfo;
import kd.bos.exception.KDBizException;

class EntryFilterTest {
    /**
     * Entity name under which the bill type is registered and with which each Model is built.
     */
    private static final String NAME = "ef_test_bill";
    /**
     * Base-data type of the entry's material field, kept so that rows can be given in-memory
     * material records that carry a name.
     */
    private static BasedataEntityType material;

    /**
     * Form data model over the registered bill; each instance starts with new data.
     */
    static class Model extends AbstractFormDataModel {
        Model() {
            super(NAME, "ef-page", new HashMap<>());
            createNewData();
        }

        /**
         * Overridden with an empty body: the material records are built in memory, so there is no
         * store to fill references from.
         */
        @Override
        public void fillReferenceData(Object[] dataEntities, IDataEntityType type) {
        }
    }

    @BeforeAll
    static void registerType() {
        RequestContext.set(new RequestContext());
        material = new BasedataEntityType("ef_material");
        material.setPrimaryKey(new LongProp("id"));
        material.registerProperty(new TextProp("name"));
        SubEntryType subType = new SubEntryType("subs");
        subType.setPrimaryKey(new LongProp("id"));
        subType.registerProperty(new DynamicProperty("seq", Integer.class));
        subType.registerProperty(new DecimalProp("amount"));
        EntryType entryType = new EntryType("items");
        entryType.setPrimaryKey(new LongProp("id"));
        entryType.registerProperty(new DynamicProperty("seq", Integer.class));
        entryType.registerProperty(new TextProp("name"));
        entryType.registerProperty(new DecimalProp("qty"));
        // A filter on material.name walks from this field into the material record's name.
        entryType.registerProperty(new BasedataProp("material", material));
        entryType.registerProperty(new SubEntryProp("subs", subType));
        MainEntityType type = new MainEntityType(NAME);
        type.setPrimaryKey(new LongProp("id"));
        type.registerProperty(new TextProp("billno"));
        type.registerProperty(new EntryProp("items", entryType));
        // Registered under NAME, the name that Model passes to its superclass.
        EntityMetadataCache.putDataEntityType(type);
    }

    /** A model whose "items" rows have these names and quantities (null for none). */
    private static Model model(String[] names, Integer... qtys) {
        Model model = new Model();
        for (int i = 0; i < names.length; i++) {
            model.createNewEntryRow("items");
            model.setValue("name", names[i], i);
            // qtys must hold at least as many values as names; a null leaves qty empty, which the
            // null tests rely on.
            model.setValue("qty", qtys[i] == null ? null : new BigDecimal(qtys[i]), i);
            // Each row's material carries the row's own name, so a filter on material.name sees
            // the same text as a filter on name.
            DynamicObject mat = new DynamicObject(material);
            mat.set("name", names[i]);
            model.setValue("material", mat, i);
        }
        return model;
    }

    private static EntryQueryParam query(String sortColumn, int sortStyle, EntryFilterItemInfo... items) {
        EntryQueryParam param = new EntryQueryParam();
        param.getFilterItems().addAll(Arrays.asList(items));
        // With no sort column the view keeps entry row order, as the last two tests show.
        if (sortColumn != null) {
            param.getSortItems().add(new EntrySortItemInfo(sortColumn, sortStyle));
        }
        return param;
    }

    private static EntryFilterItemInfo item(String logic, String field, String cp, Object... values) {
        EntryFilterItemInfo item = new EntryFilterItemInfo(field, cp, values);
        // The logic joins this item to the result of the items before it, working left to right,
        // as the last test shows.
        item.setLogic(logic);
        return item;
    }

    private static List<Integer> keys(Model model, String entryKey) {
        // Asks from the first position with a bound of 100, more than any view here holds, so the
        // whole view comes back.
        return model.getFilterEntryRowKeys(entryKey, 0, 100);
    }

    @Test
    void filterEntryGivesTheFilteredSortedViewAndKeepsItInStep() {
        Model model = model(new String[] { "apple", "pear", "apricot", "plum", "avocado", "banana" }, 5, 12, 20, 8, 1, 9);
        // qty > 4 keeps rows 0, 1, 2, 3 and 5; like 'a' then drops plum (3); sort style 2 orders
        // by qty descending: apricot 20, pear 12, banana 9, apple 5.
        EntryQueryParam param = query("qty", 2, item("and", "qty", ">", 4), item("and", "material.name", "like", "a"));
        model.filterEntry("items", param);

        assertEquals(4, model.getFilterEntryRowCount("items"));
        assertEquals(Arrays.asList(2, 1, 5, 0), keys(model, "items"));
        DynamicObject[] firstPage = model.getFilterEntryRows("items", 0, 2);
        assertEquals("apricot", firstPage[0].get("name"));
        assertEquals("pear", firstPage[1].get("name"));
        // The result is view positions in ascending order: row 5 sits at position 2 and row 0 at
        // position 3.
        assertEquals(Arrays.asList(2, 3), model.getFilterIndexByRowKeys("items", Arrays.asList(0, 5)));
        // Only keys in the view are kept, in view order: plum (3) is filtered out, and pear (1)
        // comes before apple (0).
        assertEquals(Arrays.asList(1, 0), model.filterSortByRowKeys("items", Arrays.asList(0, 1, 3)));

        // The same filter for the database names the entry's fields through the entry.
        FilterBuilder builder = new FilterBuilder(model.getMainEntityType(), param.buildFilterCondition());
        builder.buildFilter();
        assertEquals("items.qty > 4 AND items.material.name like '%a%'", builder.getQFilter().toString());

        // A new row shows last; a deleted one leaves and the rows after it move up.
        model.createNewEntryRow("items");
        // Row 6 has no qty and would fail qty > 4, yet it is appended to the view instead of being
        // filtered out.
        assertEquals(Arrays.asList(2, 1, 5, 0, 6), keys(model, "items"));
        model.deleteEntryRow("items", 1);
        // Deleting pear (1) moves every key above 1 down by one: 2→1, 5→4, 6→5, while 0 stays.
        assertEquals(Arrays.asList(1, 4, 0, 5), keys(model, "items"));
        assertEquals(4, model.getFilterEntryRowCount("items"));

        // A sub-entry is filtered again for its parent's current row.
        int[][] amounts = { { 1, 7, 3 }, {}, { 9, 2 } };
        // After the delete, parent rows 0, 1 and 2 are apple, apricot and plum; parent 1 gets no
        // sub-rows, and i indexes sub-rows under the current parent.
        for (int parent = 0; parent < amounts.length; parent++) {
            model.setEntryCurrentRowIndex("items", parent);
            for (int i = 0; i < amounts[parent].length; i++) {
                model.createNewEntryRow("subs");
                model.setValue("amount", new BigDecimal(amounts[parent][i]), i);
            }
        }
        model.setEntryCurrentRowIndex("items", 0);
        // For parent 0 the amounts are 1, 7 and 3: amount > 2 keeps sub-rows 1 and 2, and style 1
        // sorts ascending, so 3 comes before 7.
        model.filterEntry("subs", query("amount", 1, item("and", "amount", ">", 2)));
        assertEquals(Arrays.asList(2, 1), keys(model, "subs"));
        // The same query applies to parent 2's amounts 9 and 2, leaving only sub-row 0.
        model.setEntryCurrentRowIndex("items", 2);
        assertEquals(1, model.getFilterEntryRowCount("subs"));
        assertEquals(Arrays.asList(0), keys(model, "subs"));
    }

    @Test
    void aSortedViewOrdersByEveryDecimalAndKeepsCopiedRows() {
        Model model = model(new String[] { "a", "b", "c" }, 1, 2, 3);
        // The three quantities differ only in the fourth decimal place, so the sort must compare
        // full values: ascending gives 0.1231 (row 1), 0.1233 (row 2), 0.1234 (row 0).
        model.setValue("qty", new BigDecimal("0.1234"), 0);
        model.setValue("qty", new BigDecimal("0.1231"), 1);
        model.setValue("qty", new BigDecimal("0.1233"), 2);
        model.filterEntry("items", query("qty", 1));
        assertEquals(Arrays.asList(1, 2, 0), keys(model, "items"));

        // copies placed after their rows get keys of their own; a page past the end ends at the last row
        model.copyEntryRow("items", new int[] { 0, 1 }, false, true);
        assertEquals(Arrays.asList(1, 2, 3, 4, 0), keys(model, "items"));
        assertEquals(5, model.getFilterEntryRows("items", 0, 50).length);
    }

    @Test
    void searchEntryFieldDataGivesDistinctValuesByPage() {
        // The names hold duplicates of b and a; the search returns each distinct value once,
        // ordered ascending by the name sort item.
        Model model = model(new String[] { "b", "a", "b", "c", "a", "d" }, 1, 2, 3, 4, 5, 6);
        EntryQueryParam param = query("name", 1);
        // A search item names only the field; with no filter items, every row is searched.
        EntryFilterItemInfo search = new EntryFilterItemInfo();
        search.setSearchFieldName("name");
        param.setSearchFieldItemInfo(search);

        // The four distinct values a, b, c and d are split by the page bounds: the first call gets
        // three of them and the second gets the remaining one.
        assertEquals(Arrays.asList("a", "b", "c"), model.searchEntryFieldData("items", param, 0, 3));
        assertEquals(Arrays.asList("d"), model.searchEntryFieldData("items", param, 3, 6));
    }

    @Test
    void aValueTheScriptCannotHoldIsABusinessError() {
        // A single quote and a backslash in the value still match row 0 exactly.
        Model model = model(new String[] { "O'Brien \\ Co", "plain" }, 1, 2);
        model.filterEntry("items", query(null, 0, item("and", "name", "=", "O'Brien \\ Co")));
        assertEquals(Arrays.asList(0), keys(model, "items"));

        // A line break in the value is rejected with a business error that carries this fixed
        // message.
        KDBizException e = assertThrows(KDBizException.class,
                () -> model.filterEntry("items", query(null, 0, item("and", "name", "=", "two\nlines"))));
        assertEquals("过滤值中含有特殊字符，无法解析，请重新输入。", e.getMessage());
    }

    @Test
    void comparisonsJoinLeftToRightAndEmptyFieldsMatchNoOrder() {
        Model model = model(new String[] { "x", "y", "z", "x", "w" }, 1, null, 3, 9, null);
        // (qty < 5 OR name in (x, y)) AND name <> 'z': rows 0, 1 and 3; row 1 has no qty.
        model.filterEntry("items", query(null, 0, item("and", "qty", "<", 5),
                item("or", "name", "in", "x", "y"), item("and", "name", "<>", "z")));
        assertEquals(Arrays.asList(0, 1, 3), keys(model, "items"));
        // is null takes no value and matches the two rows whose qty was left null.
        model.filterEntry("items", query(null, 0, item("and", "qty", "is null")));
        assertEquals(Arrays.asList(1, 4), keys(model, "items"));
        // The text "3" compares with qty like the number 3, and the null rows fail both bounds, so
        // rows 2 (qty 3) and 3 (qty 9) remain.
        model.filterEntry("items", query(null, 0, item("and", "qty", ">=", "3"), item("and", "qty", "<=", 9)));
        assertEquals(new ArrayList<>(Arrays.asList(2, 3)), keys(model, "items"));
    }
}
