package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * The row type of a tree entry; its parent-id property is "pid".
 */
public class TreeEntryType extends EntryType implements ITreeEntryType {

    public TreeEntryType() {
    }

    public TreeEntryType(String name) {
        super(name);
    }

    @Override
    public IDataEntityProperty getPidProperty() {
        return getProperties().get("pid");
    }
}
