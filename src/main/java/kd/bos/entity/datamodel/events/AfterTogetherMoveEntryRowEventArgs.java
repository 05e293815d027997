package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

/**
 * Rows of an entry were moved together: the rows selected, the target row, all rows moved (a
 * tree row with its children), the row count after the move and the drag direction.
 */
public class AfterTogetherMoveEntryRowEventArgs {
    private final EntryProp entryProp;
    private final int[] formIndexs;
    private final int toIndex;
    private final int[] allFormIndexs;
    private final int rowCount;
    private final String direct;

    public AfterTogetherMoveEntryRowEventArgs(EntryProp entryProp, int[] formIndexs, int toIndex, int[] allFormIndexs,
            int rowCount, String direct) {
        this.entryProp = entryProp;
        this.formIndexs = formIndexs;
        this.toIndex = toIndex;
        this.allFormIndexs = allFormIndexs;
        this.rowCount = rowCount;
        this.direct = direct;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }

    public int[] getFormIndexs() {
        return formIndexs;
    }

    public int getToIndex() {
        return toIndex;
    }

    public int[] getAllFormIndexs() {
        return allFormIndexs;
    }

    public int getRowCount() {
        return rowCount;
    }

    public String getDirect() {
        return direct;
    }
}
