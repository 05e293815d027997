package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.IFieldHandle;

/**
 * A type whose properties are fields and entries; its entries' row types hold fields in turn.
 */
public class EntityType extends DynamicObjectType {
    private Object displayName;

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    /**
     * The fields of this level by name: its field properties, not its entries nor the plain
     * properties such as "seq".
     */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty property : getProperties()) {
            if (property instanceof IFieldHandle) {
                fields.put(property.getName(), property);
            }
        }
        return fields;
    }

    /**
     * The property of that name on this level or on the level of any entry below; null when there
     * is none.
     */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty property = getProperties().get(name);
        for (int i = 0; property == null && i < getProperties().size(); i++) {
            IDataEntityProperty entry = getProperties().get(i);
            if (entry instanceof ICollectionProperty) {
                IDataEntityType itemType = ((ICollectionProperty) entry).getItemType();
                if (itemType instanceof EntityType) {
                    property = ((EntityType) itemType).findProperty(name);
                }
            }
        }
        return property;
    }

    public Object getDisplayName() {
        return displayName;
    }

    public void setDisplayName(Object displayName) {
        this.displayName = displayName;
    }
}
