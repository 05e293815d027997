package kd.bos.entity;

/**
 * The row type of an entry.
 */
public class EntryType extends EntityType {

    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
    }
}
