/*
 * Checks copying and moving entry rows in a TestModel, reading row order from the text or node
 * column, with seq checked by the column helper. Flat rows move singly or in groups, to the top or
 * bottom, or together below a target row. In the tree cases shown, a node moves with its children,
 * both on the default path and with the batch-move system property set. A drag between grids only
 * raises its event.
 */
package kd.bos.entity.datamodel;

import static kd.bos.entity.datamodel.FormDataModelRowTest.column;
import static kd.bos.entity.datamodel.FormDataModelRowTest.modelWithRows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.events.DragRowGridToGridEventArgs;

class FormDataModelMoveTest {

    @Test
    void copiedRowsTakeTheFieldValues() {
        TestModel model = modelWithRows("a", "b");
        model.setValue("amount", java.math.BigDecimal.TEN, 0);
        // With false the copy is appended at the end and keeps the amount set on row 0.
        model.copyEntryRow("entry", new int[] {0}, false);
        assertEquals(Arrays.asList("a", "b", "a"), column(model, "entry", "text"));
        assertEquals(java.math.BigDecimal.TEN, model.getValue("amount", 2));
        // With the extra true the copy of row 1 goes right after it.
        model.copyEntryRow("entry", new int[] {1}, false, true);
        assertEquals(Arrays.asList("a", "b", "b", "a"), column(model, "entry", "text"));
    }

    @Test
    void flatRowsMoveUpDownTopBottomAndTogether() {
        TestModel model = modelWithRows("a", "b", "c", "d", "e");
        // The return value is the row's new index.
        assertEquals(1, model.moveEntryRowUp("entry", 2));
        assertEquals(Arrays.asList("a", "c", "b", "d", "e"), column(model, "entry", "text"));
        model.moveEntryRowDown("entry", 0);
        assertEquals(Arrays.asList("c", "a", "b", "d", "e"), column(model, "entry", "text"));
        // d and e rise one place together past b, which drops below them.
        model.moveEntryRowsUp("entry", new int[] {3, 4});
        assertEquals(Arrays.asList("c", "a", "d", "e", "b"), column(model, "entry", "text"));
        assertEquals("afterMoveEntryUp", model.events.get(model.events.size() - 1));
        // c and a drop one place together, so d moves above them.
        model.moveEntryRowsDown("entry", new int[] {0, 1});
        assertEquals(Arrays.asList("d", "c", "a", "e", "b"), column(model, "entry", "text"));
        model.setEntryRowTop("entry", new int[] {4});
        assertEquals(Arrays.asList("b", "d", "c", "a", "e"), column(model, "entry", "text"));
        // b and d go to the end in their old order.
        model.setEntryRowBottom("entry", new int[] {0, 1});
        assertEquals(Arrays.asList("c", "a", "e", "b", "d"), column(model, "entry", "text"));
        // the rows go together below the target row
        model.togetherMoveEntryRow("entry", new int[] {3, 4}, 0);
        assertEquals(Arrays.asList("c", "b", "d", "a", "e"), column(model, "entry", "text"));

        model.events.clear();
        // Dragging only raises dragRowGridToGrid; the rows stay as they were.
        model.dragRowGridToGrid(new DragRowGridToGridEventArgs.FromDragRowInfo("entry", new int[] {0}),
                new DragRowGridToGridEventArgs.ToDragRowInfo("tree", 0), "into");
        assertEquals(Arrays.asList("dragRowGridToGrid"), model.events);
        assertEquals(Arrays.asList("c", "b", "d", "a", "e"), column(model, "entry", "text"));
    }

    @Test
    void aTreeNodeMovesWithItsChildren() {
        TestModel model = new TestModel();
        model.createNewData();
        model.setValue("node", "r1", model.createNewEntryRow("tree"));
        model.setValue("node", "c1", model.insertEntryRow("tree", 0));
        model.setValue("node", "r2", model.createNewEntryRow("tree"));
        assertEquals(Arrays.asList("r1", "c1", "r2"), column(model, "tree", "node"));
        // r2 moves above r1, and c1 stays under its parent.
        model.moveEntryRowUp("tree", 2);
        assertEquals(Arrays.asList("r2", "r1", "c1"), column(model, "tree", "node"));
        // r1 with its child is already the last root block, so nothing moves.
        model.moveEntryRowDown("tree", 1);
        assertEquals(Arrays.asList("r2", "r1", "c1"), column(model, "tree", "node"));
        model.moveEntryRowDown("tree", 0);
        assertEquals(Arrays.asList("r1", "c1", "r2"), column(model, "tree", "node"));
        // Row 0, r1, goes to the bottom together with c1.
        model.setEntryRowBottom("tree", new int[] {0});
        assertEquals(Arrays.asList("r2", "r1", "c1"), column(model, "tree", "node"));
    }

    @Test
    void theBlockMoveKeepsANodeBeforeItsChildren() {
        // The property name begins with the tenant id TestModel sets; it is cleared in finally so
        // the other tests take the default path.
        System.setProperty("tenant_datamodel.treeentry.batchmove", "true");
        try {
            TestModel model = new TestModel();
            model.createNewData();
            model.setValue("node", "r1", model.createNewEntryRow("tree"));
            model.setValue("node", "c1", model.insertEntryRow("tree", 0));
            model.setValue("node", "c2", model.insertEntryRow("tree", 0));
            model.setValue("node", "r2", model.createNewEntryRow("tree"));
            // c3 is inserted under r2, which sits at row 3.
            model.setValue("node", "c3", model.insertEntryRow("tree", 3));
            model.setValue("node", "r3", model.createNewEntryRow("tree"));
            assertEquals(Arrays.asList("r1", "c1", "c2", "r2", "c3", "r3"), column(model, "tree", "node"));
            // r2 and c3 move as one block above the whole r1 block, both of r1's children
            // included.
            model.moveEntryRowUp("tree", 3);
            assertEquals(Arrays.asList("r2", "c3", "r1", "c1", "c2", "r3"), column(model, "tree", "node"));
            model.moveEntryRowDown("tree", 0);
            assertEquals(Arrays.asList("r1", "c1", "c2", "r2", "c3", "r3"), column(model, "tree", "node"));
        } finally {
            System.clearProperty("tenant_datamodel.treeentry.batchmove");
        }
    }
}
