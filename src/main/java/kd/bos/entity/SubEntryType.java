package kd.bos.entity;

/**
 * The row type of a sub-entry, whose rows belong to a row of the parent entry.
 */
public class SubEntryType extends EntryType {

    public SubEntryType() {
    }

    public SubEntryType(String name) {
        super(name);
    }
}
