/*
 * Checks deleting rows from a TestModel: the listener's beforeDeleteRow can cancel a delete,
 * deletes end with afterDeleteRow and mark the data changed, clearing an entry empties it, and a
 * tree parent cannot be deleted while its child stays.
 */
package kd.bos.entity.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;

class FormDataModelDeleteTest {

    @Test
    void rowsAndEntriesAreDeletedWithTheirEvents() {
        TestModel model = FormDataModelRowTest.modelWithRows("a", "b", "c", "d");
        model.events.clear();
        // The listener copies this flag into the cancel of each beforeDeleteRow, so the row count
        // stays 4 and no afterDeleteRow follows.
        model.cancelDelete = true;
        model.deleteEntryRow("entry", 0);
        assertEquals(4, model.getEntryRowCount("entry"));
        assertEquals(Arrays.asList("beforeDeleteRow"), model.events);

        model.cancelDelete = false;
        model.deleteEntryRow("entry", 1);
        // After row 1 goes, a, c, d remain; indices 2 and 0 then remove d and a, leaving c.
        model.deleteEntryRows("entry", new int[] {2, 0});
        assertEquals(Arrays.asList("c"), FormDataModelRowTest.column(model, "entry", "text"));
        assertEquals("afterDeleteRow", model.events.get(model.events.size() - 1));
        assertTrue(model.getDataChanged());

        model.deleteEntryData("entry");
        assertEquals(0, model.getEntryRowCount("entry"));
    }

    @Test
    void aTreeParentGoesOnlyWithItsChildren() {
        TestModel model = new TestModel();
        model.createNewData();
        int root = model.createNewEntryRow("tree");
        model.insertEntryRow("tree", root);
        KDBizException e = assertThrows(KDBizException.class,
                () -> model.deleteEntryRow("tree", root));
        assertEquals("请先删除子行，再删除父行。", e.getMessage());
        // Deleting the parent and its child in one call is allowed.
        model.deleteEntryRows("tree", new int[] {0, 1});
        assertEquals(0, model.getEntryRowCount("tree"));
    }
}
