package kd.bos.entity.datamodel.events;

import java.util.EventObject;

/**
 * Listens to the events of a form data model: its entity type, data creation, rows added,
 * deleted and moved, reference lookups, totals and batch fill. Every method does nothing unless
 * overridden.
 */
public interface IDataModelListener {

    default void getEntityType(GetEntityTypeEventArgs e) {
    }

    default void createNewData(BizDataEventArgs e) {
    }

    default void afterCreateNewData(EventObject e) {
    }

    default void afterAddRow(AfterAddRowEventArgs e) {
    }

    default void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
    }

    default void afterDeleteRow(AfterDeleteRowEventArgs e) {
    }

    default void beforeDeleteEntry(BeforeDeleteEntryEventArgs e) {
    }

    default void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
    }

    default void afterMoveEntryUp(AfterMoveEntryEventArgs e) {
    }

    default void afterMoveEntryDown(AfterMoveEntryEventArgs e) {
    }

    default void afterSetEntryTop(AfterMoveEntryEventArgs e) {
    }

    default void afterSetEntryBottom(AfterMoveEntryEventArgs e) {
    }

    default void beforeTogetherMoveEntryRow(BeforeTogetherMoveEntryRowEventArgs e) {
    }

    default void afterTogetherMoveEntryRow(AfterTogetherMoveEntryRowEventArgs e) {
    }

    default void dragRowGridToGrid(DragRowGridToGridEventArgs e) {
    }

    default void beforeSetItemValueByNumber(BeforeSetItemValueEventArgs e) {
    }

    default void totalEntries(TotalEntriesEventArgs e) {
    }

    default void beforeBatchFillEntry(BeforeBatchFillEntryArgs e) {
    }
}
