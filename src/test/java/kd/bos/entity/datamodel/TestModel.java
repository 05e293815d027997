/*
 * Builds the model every datamodel test here uses: a bill type with header fields, an entry with a
 * sub-entry and a tree entry, plus two listeners that append each event they get to events as a
 * short string the tests compare. The constructor sets a RequestContext with tenant id "tenant"
 * and registers both listeners. cancelDelete, read in beforeDeleteRow, lets a test cancel deletes.
 */
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.DragRowGridToGridEventArgs;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.IDataModelListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.TotalEntriesEventArgs;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TreeEntryProp;

/**
 * The caller's part of a form data model in the tests: a model over a small bill type, and a
 * listener that records the events it gets.
 */
class TestModel extends AbstractFormDataModel {
    /**
     * Each event as a string in arrival order; tests clear it before the step they check.
     */
    final List<String> events = new ArrayList<>();

    TestModel() {
        super(billType());
        RequestContext context = new RequestContext();
        context.setTenantId("tenant");
        // Each new TestModel installs a fresh context with tenant id "tenant".
        RequestContext.set(context);
        IDataModelListener listener = new IDataModelListener() {
            @Override
            public void createNewData(BizDataEventArgs e) {
                events.add("createNewData");
            }

            @Override
            public void afterCreateNewData(java.util.EventObject e) {
                events.add("afterCreateNewData");
            }

            @Override
            public void afterAddRow(AfterAddRowEventArgs e) {
                // Records the entry name and the number of rows added, so a batch of two reads
                // "afterAddRow entry 2".
                events.add("afterAddRow " + e.getEntryProp().getName() + " " + e.getRowDataEntities().length);
            }

            @Override
            public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
                events.add("beforeDeleteRow");
                // The flag is read at each event, so a test can change it between deletes.
                e.setCancel(cancelDelete);
            }

            @Override
            public void afterDeleteRow(AfterDeleteRowEventArgs e) {
                events.add("afterDeleteRow");
            }

            @Override
            public void afterMoveEntryUp(AfterMoveEntryEventArgs e) {
                events.add("afterMoveEntryUp");
            }

            @Override
            public void dragRowGridToGrid(DragRowGridToGridEventArgs e) {
                events.add("dragRowGridToGrid");
            }

            @Override
            public void totalEntries(TotalEntriesEventArgs e) {
                events.add("totalEntries");
            }
        };
        addDataModelListener(listener);
        addDataModelChangeListener(new IDataModelChangeListener() {
            @Override
            public void beforePropertyChanged(PropertyChangedArgs e) {
                // Only the first entry of the change set is recorded.
                events.add("before " + e.getProperty().getName() + " " + e.getChangeSet()[0].getOldValue()
                        + "->" + e.getChangeSet()[0].getNewValue());
            }

            @Override
            public void propertyChanged(PropertyChangedArgs e) {
                // The row index is -1 for a header field, as the value tests show.
                events.add("after " + e.getProperty().getName() + " row " + e.getChangeSet()[0].getRowIndex() + " "
                        + e.getChangeSet()[0].getOldValue() + "->" + e.getChangeSet()[0].getNewValue());
            }
        });
    }

    /**
     * False by default, so deletes go through.
     */
    boolean cancelDelete;

    @Override
    public void fillReferenceData(Object[] dataEntities, IDataEntityType type) {
    }

    /**
     * A bill: header fields "name" and "qty" (default 1); an entry "entry" (fields "text", "amount",
     * one default row) with a sub-entry "subentry" (field "note"); a tree entry "tree" (field "node").
     */
    static MainEntityType billType() {
        MainEntityType type = new MainEntityType("test_bill");
        type.setPrimaryKey(new LongProp("id"));
        type.registerProperty(new TextProp("name"));
        DecimalProp qty = new DecimalProp("qty");
        qty.setDefaultValue(BigDecimal.ONE);
        type.registerProperty(qty);

        SubEntryType subType = new SubEntryType("subentry");
        // rowFields gives the type its "id" key and "seq" before its own fields are added.
        rowFields(subType).registerProperty(new TextProp("note"));
        EntryType entryType = new EntryType("entry");
        rowFields(entryType).registerProperty(new TextProp("text"));
        entryType.registerProperty(new DecimalProp("amount"));
        // The sub-entry is a field of each entry row, so its rows live under one entry row.
        entryType.registerProperty(new SubEntryProp("subentry", subType));
        EntryProp entry = new EntryProp("entry", entryType);
        // One default row, so createNewData leaves the entry with a single row.
        entry.setDefaultRows(1);
        type.registerProperty(entry);

        TreeEntryType treeType = new TreeEntryType("tree");
        // pid is a Long like the tree rows' own key, which it holds for a child row.
        rowFields(treeType).registerProperty(new DynamicProperty("pid", Long.class));
        treeType.registerProperty(new DynamicProperty("isGroupNode", Boolean.class));
        treeType.registerProperty(new TextProp("node"));
        type.registerProperty(new TreeEntryProp("tree", treeType));
        return type;
    }

    /**
     * Adds the key and seq that every row type here needs, and returns the type for chaining.
     */
    private static EntryType rowFields(EntryType type) {
        type.setPrimaryKey(new LongProp("id"));
        type.registerProperty(new DynamicProperty("seq", Integer.class));
        return type;
    }
}
