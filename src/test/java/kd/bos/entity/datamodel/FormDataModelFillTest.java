/*
 * Checks batch fill of the "text" and "amount" fields of an entry, and that entry totals only
 * raise the listener's totalEntries event.
 */
package kd.bos.entity.datamodel;

import static kd.bos.entity.datamodel.FormDataModelRowTest.column;
import static kd.bos.entity.datamodel.FormDataModelRowTest.modelWithRows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.Tuple;

class FormDataModelFillTest {

    @Test
    void batchFillFillsTheRowsBelowEveryRowOrOnlyEmptyCells() {
        TestModel model = modelWithRows("a", null, "c", null);
        // Filling from row 0 with true fills only the empty cells below it: rows 1 and 3 take x, c
        // stays, and the call returns 3.
        assertEquals(3, model.batchFillEntry("entry", 0,
                Collections.singletonList(model.getProperty("text")), new Object[] {"x"}, true));
        assertEquals(Arrays.asList("a", "x", "c", "x"), column(model, "entry", "text"));

        // With false every row below row 1 is overwritten, so c becomes y too.
        model.batchFillEntry("entry", 1, Collections.singletonList(model.getProperty("text")), new Object[] {"y"}, false);
        assertEquals(Arrays.asList("a", "x", "y", "y"), column(model, "entry", "text"));

        // a number never entered is empty
        model.setValue("amount", BigDecimal.ONE, 2);
        // Row 2 keeps ONE and row 0, the source row, stays ZERO; rows 1 and 3 take TEN.
        model.batchFillEntry("entry", 0, Collections.singletonList(model.getProperty("amount")), new Object[] {BigDecimal.TEN}, true);
        assertEquals(Arrays.asList(BigDecimal.ZERO, BigDecimal.TEN, BigDecimal.ONE, BigDecimal.TEN), column(model, "entry", "amount"));
    }

    @Test
    void totalsAreLeftToTheListeners() {
        TestModel model = modelWithRows("a");
        model.events.clear();
        model.totalEntriesByCondition("amount", Collections.singletonList(new Tuple<>(BigDecimal.ONE, BigDecimal.TEN)));
        assertEquals(Arrays.asList("totalEntries"), model.events);
    }
}
