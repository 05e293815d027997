package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

/**
 * Selected rows of an entry are about to be moved together to a target row, in a drag direction;
 * a listener may cancel the move.
 */
public class BeforeTogetherMoveEntryRowEventArgs {
    private final EntryProp entryProp;
    private final int[] formIndexs;
    private final int toIndex;
    private final String direct;
    private boolean cancel;

    public BeforeTogetherMoveEntryRowEventArgs(EntryProp entryProp, int[] formIndexs, int toIndex, String direct) {
        this.entryProp = entryProp;
        this.formIndexs = formIndexs;
        this.toIndex = toIndex;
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

    public String getDirect() {
        return direct;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
