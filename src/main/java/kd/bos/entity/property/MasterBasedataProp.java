package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The master-id field of a base-data type, referring to the master record.
 */
public class MasterBasedataProp extends BasedataProp {

    public MasterBasedataProp() {
    }

    public MasterBasedataProp(String name, DynamicObjectType complexType) {
        super(name, complexType);
    }
}
