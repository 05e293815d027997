package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The field holding the user who last modified a row.
 */
public class ModifierProp extends BasedataProp {

    public ModifierProp() {
    }

    public ModifierProp(String name, DynamicObjectType complexType) {
        super(name, complexType);
    }
}
