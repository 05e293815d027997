package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

/**
 * All rows of an entry were deleted.
 */
public class AfterDeleteEntryEventArgs {
    private final EntryProp entryProp;

    public AfterDeleteEntryEventArgs(EntryProp entryProp) {
        this.entryProp = entryProp;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }
}
