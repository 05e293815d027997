/*
 * Checks creating, inserting, appending and batch-inserting entry rows, and that seq is renumbered
 * after each change; it also provides the column and modelWithRows helpers the other tests import.
 * For tree entries it checks that a new row gets a primary key, that an inserted row sits directly
 * under its parent with the parent's key as pid, that the parent becomes a group node, and that a
 * string key given on a row is kept.
 */
package kd.bos.entity.datamodel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.entity.property.VarcharProp;

class FormDataModelRowTest {

    /** The values of a field over the rows of an entry, and checks each row's seq. */
    static List<Object> column(AbstractFormDataModel model, String entryKey, String field) {
        List<Object> values = new ArrayList<>();
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        for (int i = 0; i < rows.size(); i++) {
            // seq is 1-based and must equal the row's position plus one, so each call also checks
            // the renumbering.
            assertEquals(i + 1, rows.get(i).getInt("seq"));
            values.add(rows.get(i).get(field));
        }
        return values;
    }

    static TestModel modelWithRows(String... texts) {
        TestModel model = new TestModel();
        model.createNewData();
        // createNewData adds the entry's one default row, which is removed here so the entry holds
        // exactly the given texts.
        model.deleteEntryData("entry");
        for (String text : texts) {
            model.setValue("text", text, model.createNewEntryRow("entry"));
        }
        return model;
    }

    @Test
    void rowsAreCreatedInsertedAndAppendedWithSeqRenumbered() {
        TestModel model = modelWithRows("a", "b");
        model.setValue("text", "inserted", model.insertEntryRow("entry", 1));
        assertEquals(java.util.Arrays.asList("a", "inserted", "b"), column(model, "entry", "text"));

        // Two rows are added right after row 0, at 1 and 2, so "inserted" and "b" shift to 3 and
        // 4.
        int[] appended = model.appendEntryRow("entry", 0, 2);
        assertArrayEquals(new int[] {1, 2}, appended);
        assertEquals(5, model.getEntryRowCount("entry"));
        // Called only for its seq checks.
        column(model, "entry", "text");
        DynamicObjectCollection given = new DynamicObjectCollection();
        for (String text : new String[] {"g1", "g2"}) {
            DynamicObject row = new DynamicObject(((EntryProp) model.getProperty("entry")).getDynamicCollectionItemPropertyType());
            row.set("text", text);
            given.add(row);
        }
        // The given rows go in at 1 and 2 with their text, ahead of the two appended empty rows.
        assertArrayEquals(new int[] {1, 2}, model.batchInsertEntryRow((EntryProp) model.getProperty("entry"), 1, given));
        // Two more empty rows go in at 3 and 4, so four empty rows now lie between g2 and
        // "inserted".
        assertArrayEquals(new int[] {3, 4}, model.batchInsertEntryRow("entry", 3, 2));
        assertEquals(java.util.Arrays.asList("a", "g1", "g2", null, null, null, null, "inserted", "b"),
                column(model, "entry", "text"));


        TableValueSetter values = new TableValueSetter();
        values.set("text", "x", 0);
        values.set("text", "y", 1);
        values.set("amount", java.math.BigDecimal.TEN, 1);
        // New rows are added after the nine existing rows; the setter's rows 0 and 1 map to rows 9
        // and 10, and a single afterAddRow reports both.
        int[] created = model.batchCreateNewEntryRow("entry", values);
        assertArrayEquals(new int[] {9, 10}, created);
        assertEquals("y", model.getValue("text", 10));
        assertEquals(java.math.BigDecimal.TEN, model.getValue("amount", 10));
        assertEquals("afterAddRow entry 2", model.events.get(model.events.size() - 1));

        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> model.batchCreateNewEntryRow(" ", values));
        assertEquals("参数 'entrykey' 不能为空。", e.getMessage());
    }

    @Test
    void treeRowsGetAKeyAndTheirParent() {
        TestModel model = new TestModel();
        model.createNewData();
        int root = model.createNewEntryRow("tree");
        model.setValue("node", "root", root);
        int other = model.createNewEntryRow("tree");
        model.setValue("node", "other", other);
        DynamicObject rootRow = model.getEntryRowEntity("tree", root);
        assertNotNull(rootRow.getPkValue());

        // Inserting at the root's index puts the child directly below it, ahead of "other", with
        // the root's key as pid.
        int child = model.insertEntryRow("tree", root);
        model.setValue("node", "child", child);
        assertEquals(1, child);
        assertEquals(rootRow.getPkValue(), model.getEntryRowEntity("tree", child).get("pid"));
        assertEquals(java.util.Arrays.asList("root", "child", "other"), column(model, "tree", "node"));

        // two children of the child, right after it; the child becomes a group node
        int[] grandChildren = model.batchInsertEntryRow("tree", child, 2);
        assertArrayEquals(new int[] {2, 3}, grandChildren);
        DynamicObject childRow = model.getEntryRowEntity("tree", child);
        // Row 3, the second grandchild, also points to the child, and "other" shifts from 2 to 4.
        assertEquals(childRow.getPkValue(), model.getEntryRowEntity("tree", 3).get("pid"));
        assertEquals(Boolean.TRUE, childRow.get("isGroupNode"));
        assertEquals("other", model.getValue("node", 4));
    }

    @Test
    void aTreeRowGivenWithAStringKeyKeepsIt() {
        MainEntityType type = new MainEntityType("test_vtree_bill");
        type.setPrimaryKey(new LongProp("id"));
        TreeEntryType treeType = new TreeEntryType("vtree");
        // Here the tree rows' key is a varchar rather than a long.
        treeType.setPrimaryKey(new VarcharProp("id"));
        treeType.registerProperty(new DynamicProperty("seq", Integer.class));
        TreeEntryProp tree = new TreeEntryProp("vtree", treeType);
        type.registerProperty(tree);
        AbstractFormDataModel model = new AbstractFormDataModel(type) {
            @Override
            public void fillReferenceData(Object[] dataEntities, IDataEntityType entityType) {
            }
        };
        model.createNewData();
        DynamicObjectCollection rows = new DynamicObjectCollection();
        DynamicObject given = new DynamicObject(treeType);
        given.set("id", "k1");
        rows.add(given);
        model.batchInsertEntryRow(tree, 0, rows);
        // The given "k1" is kept, not replaced by a generated key.
        assertEquals("k1", model.getEntryRowEntity("vtree", 0).getPkValue());
    }
}
