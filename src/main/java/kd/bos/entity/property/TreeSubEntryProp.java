package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A sub-entry whose rows form a tree.
 */
public class TreeSubEntryProp extends SubEntryProp implements ITreeEntryProp {

    public TreeSubEntryProp() {
    }

    public TreeSubEntryProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }
}
