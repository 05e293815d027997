/*
 * Describes one property by its name, alias, display name, position and value type, and reads or
 * writes its value in a DynamicObject's local storage; the checked and fast accessors do the same
 * work here. DynamicObjectType.registerProperty fills in the ordinal and parent, which stay -1 and
 * null until then.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * A property of a DynamicObjectType. Its value lives in the DynamicObject; a collection property
 * starts each object with an empty collection of its item type.
 */
public class DynamicProperty implements IDataEntityProperty {
    private String name;
    private String alias;
    private Object displayName;
    /**
     * -1 marks a property not yet registered; registration sets it to the property's index in its
     * type, 0 for the first.
     */
    private int ordinal = -1;
    private IDataEntityType parent;
    /**
     * A property made without a type takes any value; the serializer then writes every value but
     * text and true/false with its type tag.
     */
    private Class<?> propertyType = Object.class;

    public DynamicProperty() {
    }

    public DynamicProperty(String name, Class<?> propertyType) {
        this.name = name;
        this.propertyType = propertyType;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return getValueFast(dataEntity);
    }

    @Override
    public Object getValueFast(Object dataEntity) {
        // The entity must be a DynamicObject, or the cast fails.
        return ((DynamicObject) dataEntity).getLocalValue(this);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        setValueFast(dataEntity, value);
    }

    @Override
    public void setValueFast(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).setLocalValue(this, value);
    }

    /**
     * The empty collection a collection property starts with on the owner.
     */
    public DynamicObjectCollection newCollection(DynamicObject owner) {
        // Only for a property that also implements ICollectionProperty with a DynamicObjectType
        // item type, or a cast fails; the collection starts with no rows and the owner as its
        // parent, so each row added later gets that owner.
        return new DynamicObjectCollection((DynamicObjectType) ((ICollectionProperty) this).getItemType(), owner);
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
    public Object getDisplayName() {
        return displayName;
    }

    public void setDisplayName(Object displayName) {
        this.displayName = displayName;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    /**
     * Package-private, so only code of this package, such as DynamicObjectType.registerProperty,
     * sets the ordinal and parent.
     */
    void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(Class<?> propertyType) {
        this.propertyType = propertyType;
    }

    @Override
    public String toString() {
        return name;
    }
}
