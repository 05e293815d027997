package kd.bos.entity.datamodel.events;

import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.property.EntryProp;

/**
 * Rows were added to an entry: the rows with their indexes, the index they were added at (-1 when
 * not given) and whether they were appended after the rows there rather than inserted before.
 */
public class AfterAddRowEventArgs {
    private final EntryProp entryProp;
    private final RowDataEntity[] rowDataEntities;
    private final int insertRow;
    private final boolean append;

    public AfterAddRowEventArgs(EntryProp entryProp, RowDataEntity[] rowDataEntities) {
        this(entryProp, rowDataEntities, -1);
    }

    public AfterAddRowEventArgs(EntryProp entryProp, RowDataEntity[] rowDataEntities, int insertRow) {
        this(entryProp, rowDataEntities, insertRow, false);
    }

    public AfterAddRowEventArgs(EntryProp entryProp, RowDataEntity[] rowDataEntities, int insertRow, boolean append) {
        this.entryProp = entryProp;
        this.rowDataEntities = rowDataEntities;
        this.insertRow = insertRow;
        this.append = append;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }

    public RowDataEntity[] getRowDataEntities() {
        return rowDataEntities;
    }

    public int getInsertRow() {
        return insertRow;
    }

    public boolean isAppend() {
        return append;
    }
}
