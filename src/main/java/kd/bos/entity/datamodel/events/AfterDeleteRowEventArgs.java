package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

/**
 * Rows of an entry were deleted. In filter mode the previous row key is the index of the shown
 * row before the first deleted one (-1 when that was the first); otherwise it is -2.
 */
public class AfterDeleteRowEventArgs {
    private final EntryProp entryProp;
    private final int[] rowIndexs;
    private final int previousRowKey;

    public AfterDeleteRowEventArgs(EntryProp entryProp, int[] rowIndexs, int previousRowKey) {
        this.entryProp = entryProp;
        this.rowIndexs = rowIndexs;
        this.previousRowKey = previousRowKey;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }

    public int getPreviousRowKey() {
        return previousRowKey;
    }
}
