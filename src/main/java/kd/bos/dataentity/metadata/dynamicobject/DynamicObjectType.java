package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * The runtime type of a DynamicObject: its name, table alias, parent type, properties and primary
 * key. A type is built by registering its properties in order.
 */
public class DynamicObjectType implements IDataEntityType {
    private String name;
    private String alias;
    private String extendName;
    private IDataEntityType parent;
    private IDataEntityProperty primaryKey;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    /**
     * Adds the property as the next one of this type, which becomes its parent; the item type of a
     * collection property gets this type as its parent.
     */
    public DynamicProperty registerProperty(DynamicProperty property) {
        property.setOrdinal(properties.size());
        property.setParent(this);
        properties.add(property);
        if (property instanceof ICollectionProperty) {
            IDataEntityType itemType = ((ICollectionProperty) property).getItemType();
            if (itemType instanceof DynamicObjectType) {
                ((DynamicObjectType) itemType).setParent(this);
            }
        }
        return property;
    }

    /**
     * The property of this type with that name, or null.
     */
    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public String getExtendName() {
        return extendName;
    }

    public void setExtendName(String extendName) {
        this.extendName = extendName;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public IDataEntityProperty getPrimaryKey() {
        return primaryKey;
    }

    /**
     * Registers the property, when it is not yet, and makes it the primary key.
     */
    public void setPrimaryKey(DynamicProperty primaryKey) {
        if (!properties.contains(primaryKey)) {
            registerProperty(primaryKey);
        }
        this.primaryKey = primaryKey;
    }

    @Override
    public String toString() {
        return name;
    }
}
