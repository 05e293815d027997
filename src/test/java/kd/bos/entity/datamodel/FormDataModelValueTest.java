/*
 * Checks creating a bill and reading and writing values in a TestModel, using the events it
 * records. A new bill takes field defaults and the entry's default row without counting as
 * changed, and an unsuccessful OperationResult from the supplier stops creation. Values on the
 * header, entry rows and sub-entry rows fire before and after events, mark the data changed and
 * come from the row the index names; a listener's exception reaches the caller.
 */
package kd.bos.entity.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class FormDataModelValueTest {

    @Test
    void createNewDataAppliesDefaultsAndDefaultRowsAndFiresItsEvents() {
        TestModel model = new TestModel();
        DynamicObject bill = (DynamicObject) model.createNewData();
        assertEquals(BigDecimal.ONE, bill.get("qty"));
        assertEquals(1, model.getEntryRowCount("entry"));
        assertEquals(1, model.getEntryRowEntity("entry", 0).getInt("seq"));
        // The default row's afterAddRow comes between createNewData and afterCreateNewData.
        assertEquals(Arrays.asList("createNewData", "afterAddRow entry 1", "afterCreateNewData"), model.events);
        // Defaults and default rows do not count as a change.
        assertFalse(model.getDataChanged());

        kd.bos.entity.operate.result.OperationResult failed = new kd.bos.entity.operate.result.OperationResult();
        failed.setSuccess(false);
        failed.setMessage("no number left");
        kd.bos.exception.KDBizException e = org.junit.jupiter.api.Assertions.assertThrows(
                kd.bos.exception.KDBizException.class, () -> new TestModel().createNewData(() -> failed));
        assertEquals("no number left", e.getMessage());
    }

    @Test
    void valuesOfHeaderEntryAndSubEntryRowsWithTheirEventsAndDirtyState() {
        TestModel model = new TestModel();
        model.createNewData();
        model.events.clear();

        model.setValue("name", "first");
        assertEquals("first", model.getValue("name"));
        // A header field change is reported at row -1.
        assertEquals(Arrays.asList("before name null->first", "after name row -1 null->first"), model.events);
        assertTrue(model.getDataChanged());
        model.setDataChanged(false);
        assertFalse(model.getDataChanged());

        model.createNewEntryRow("entry");
        model.events.clear();
        model.setValue("text", "second row", 1);
        // Index 0 is the before event.
        assertEquals("after text row 1 null->second row", model.events.get(1));
        assertEquals("second row", model.getValue("text", 1));
        assertEquals("second row", model.getEntryRowEntity("entry", 1).get("text"));
        // Row 0 keeps its null; only row 1 was written.
        assertNull(model.getValue("text", 0));

        // sub-entry rows belong to the parent entry's current row
        model.setEntryCurrentRowIndex("entry", 1);
        model.createNewEntryRow("subentry");
        // This is sub-entry row 0 under the current entry row 1; getValue("note", 0, 1) names that
        // parent row explicitly.
        model.setValue("note", "under row 1", 0);
        assertEquals("under row 1", model.getValue("note", 0, 1));
        assertEquals(1, model.getEntryRowEntity("entry", 1).getDynamicObjectCollection("subentry").size());
        assertEquals(0, model.getEntryRowEntity("entry", 0).getDynamicObjectCollection("subentry").size());

        IllegalArgumentException e = org.junit.jupiter.api.Assertions.assertThrows(IllegalArgumentException.class,
                () -> model.setValue("nosuchfield", 1));
        assertEquals("属性:nosuchfield不存在", e.getMessage());

        // a value a listener rejects leaves the field writable
        model.addDataModelChangeListener(new kd.bos.entity.datamodel.events.IDataModelChangeListener() {
            @Override
            public void propertyChanged(kd.bos.entity.datamodel.events.PropertyChangedArgs e) {
                if ("bad".equals(e.getChangeSet()[0].getNewValue())) {
                    throw new kd.bos.exception.KDBizException("rejected");
                }
            }
        });
        // The listener's exception reaches the caller.
        org.junit.jupiter.api.Assertions.assertThrows(kd.bos.exception.KDBizException.class, () -> model.setValue("name", "bad"));
        model.setValue("name", "good");
        assertEquals("good", model.getValue("name"));

        // an initial value is not a change
        model.setDataChanged(false);
        model.events.clear();
        model.initValue("name", "initial");
        assertEquals("initial", model.getValue("name"));
        assertFalse(model.getDataChanged());
    }

    @Test
    void anEditingModelReadsAndWritesTheGivenObject() {
        TestModel model = new TestModel();
        DynamicObject base = new DynamicObject(model.getMainEntityType());
        base.set("name", "given");
        // The editing model works on base directly: it reads "given" from it and its write lands
        // in base.
        AbstractFormDataModel editing = (AbstractFormDataModel) model.getBasePropEditDataModel(model.getMainEntityType(), base);
        assertEquals("given", editing.getValue("name"));
        editing.setValue("name", "edited");
        assertEquals("edited", base.get("name"));
    }
}
