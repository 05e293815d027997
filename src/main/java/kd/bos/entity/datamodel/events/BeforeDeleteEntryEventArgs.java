package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

/**
 * All rows of an entry are about to be deleted; a listener may cancel the deletion.
 */
public class BeforeDeleteEntryEventArgs {
    private final EntryProp entryProp;
    private boolean cancel;

    public BeforeDeleteEntryEventArgs(EntryProp entryProp) {
        this.entryProp = entryProp;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
