package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A field holding several base-data records: its value is a collection of rows of its item type,
 * each referring to one record through the item type's base-data field "fbasedataid".
 */
public class MulBasedataProp extends FieldProp implements ICollectionProperty, IBasedataField {
    private DynamicObjectType itemType;
    private String baseEntityId;

    public MulBasedataProp() {
    }

    public MulBasedataProp(String name, DynamicObjectType itemType, String baseEntityId) {
        super(name, DynamicObjectCollection.class);
        this.itemType = itemType;
        this.baseEntityId = baseEntityId;
    }

    @Override
    public DynamicObjectCollection newCollection(DynamicObject owner) {
        return new MulBasedataDynamicObjectCollection(itemType, owner);
    }

    @Override
    public IDataEntityType getItemType() {
        return itemType;
    }

    @Override
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /**
     * The base-data field of the item type.
     */
    public Object getRefBaseProp() {
        return itemType.getProperty("fbasedataid");
    }
}
