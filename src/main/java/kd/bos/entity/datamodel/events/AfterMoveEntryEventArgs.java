package kd.bos.entity.datamodel.events;

import java.util.List;

import kd.bos.entity.property.EntryProp;

/**
 * Rows of an entry were moved up, down, to the top or to the bottom: the rows as selected, the
 * entry's row count after the move and how far each row moved.
 */
public class AfterMoveEntryEventArgs {
    private final EntryProp entryProp;
    private final int[] rowIndexs;
    private final int rowCountAfterMove;
    private List<Integer> steps;

    public AfterMoveEntryEventArgs(EntryProp entryProp, int[] rowIndexs, int rowCountAfterMove) {
        this.entryProp = entryProp;
        this.rowIndexs = rowIndexs;
        this.rowCountAfterMove = rowCountAfterMove;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }

    public int getRowCountAfterMove() {
        return rowCountAfterMove;
    }

    public List<Integer> getSteps() {
        return steps;
    }

    public void setSteps(List<Integer> steps) {
        this.steps = steps;
    }
}
