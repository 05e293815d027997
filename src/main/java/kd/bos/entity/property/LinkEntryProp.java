package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * An entry holding the links of a row to the rows of other bills.
 */
public class LinkEntryProp extends EntryProp {

    public LinkEntryProp() {
    }

    public LinkEntryProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }
}
