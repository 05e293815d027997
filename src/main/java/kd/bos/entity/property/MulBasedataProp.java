package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;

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

    /**
     * Writes the selected records, given by key as the model finds them (a map) or as a
     * collection, as the field's rows: one row a record, which it refers to through "fbasedataid"
     * and "fbasedataid_id"; rows of the item type are kept as they are. Null leaves no row.
     */
    @Override
    public void setFieldValue(IDataModel model, DynamicObject dataEntity, Object value) {
        Collection<?> records = value instanceof Map ? ((Map<?, ?>) value).values()
                : value instanceof Collection ? (Collection<?>) value : Collections.emptyList();
        List<DynamicObject> rows = new ArrayList<>();
        for (Object record : records) {
            DynamicObject row = (DynamicObject) record;
            if (row.getDynamicObjectType() != itemType) {
                row = new DynamicObject(itemType);
                row.set("fbasedataid", record);
                row.set("fbasedataid_id", ((DynamicObject) record).getPkValue());
            }
            rows.add(row);
        }
        DynamicObjectCollection collection = (DynamicObjectCollection) getValueFast(dataEntity);
        collection.clear();
        collection.addAll(rows);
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
