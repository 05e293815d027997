package kd.bos.dataentity.entity;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DataEntityPropertyChangedEventArgs;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.KDException;

/**
 * One data record of a DynamicObjectType: a root bill or one entry row. Its values are kept by
 * property ordinal. A changed value sets the property's dirty and last-dirty bits and is sent to
 * the listeners, except while the object initializes (between beginInit and endInit).
 */
public class DynamicObject {
    /**
     * The values that properties of number and boolean types start with: a long "pid" or primary
     * key starts at 0, not null.
     */
    private static final Map<Class<?>, Object> ZERO_VALUES = new HashMap<>();

    static {
        ZERO_VALUES.put(Long.class, 0L);
        ZERO_VALUES.put(Integer.class, 0);
        ZERO_VALUES.put(Boolean.class, Boolean.FALSE);
        ZERO_VALUES.put(BigDecimal.class, BigDecimal.ZERO);
    }

    private final DynamicObjectType dataEntityType;
    private Object[] values;
    private Object parent;
    private final DataEntityState dataEntityState = new DataEntityState(this);
    private final BitSet lastDirty = new BitSet();
    private PropertyChangeSupport listeners;
    private boolean initializing;

    public DynamicObject(DynamicObjectType dataEntityType) {
        this.dataEntityType = dataEntityType;
        this.values = new Object[dataEntityType.getProperties().size()];
        for (IDataEntityProperty property : dataEntityType.getProperties()) {
            values[property.getOrdinal()] = ZERO_VALUES.get(property.getPropertyType());
        }
    }

    public IDataEntityType getDataEntityType() {
        return dataEntityType;
    }

    public DynamicObjectType getDynamicObjectType() {
        return dataEntityType;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    /**
     * The properties changed since the object was last stored, by ordinal; the live set.
     */
    public BitSet getLastDirty() {
        return lastDirty;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        IDataEntityProperty primaryKey = dataEntityType.getPrimaryKey();
        return primaryKey == null ? null : primaryKey.getValueFast(this);
    }

    public Object get(String name) {
        return get(property(name));
    }

    public Object get(IDataEntityProperty property) {
        return property.getValue(this);
    }

    public void set(String name, Object value) {
        set(property(name), value);
    }

    public void set(IDataEntityProperty property, Object value) {
        property.setValue(this, value);
    }

    public int getInt(String name) {
        return getInt(property(name));
    }

    public int getInt(IDataEntityProperty property) {
        Object value = get(property);
        return value == null ? 0 : ((Number) value).intValue();
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty property) {
        return (DynamicObjectCollection) get(property);
    }

    private IDataEntityProperty property(String name) {
        IDataEntityProperty property = dataEntityType.getProperties().get(name);
        if (property == null) {
            throw new KDException("Property " + name + " not found in " + dataEntityType.getName());
        }
        return property;
    }

    /**
     * The value held for the property; a collection property's empty collection is made on first
     * read.
     */
    public Object getLocalValue(IDataEntityProperty property) {
        int ordinal = slot(property);
        Object value = values[ordinal];
        if (value == null && property instanceof ICollectionProperty && property instanceof DynamicProperty) {
            value = ((DynamicProperty) property).newCollection(this);
            values[ordinal] = value;
        }
        return value;
    }

    /**
     * Holds the value for the property; a change marks it dirty and reaches the listeners, unless
     * the object initializes.
     */
    public void setLocalValue(IDataEntityProperty property, Object value) {
        int ordinal = slot(property);
        Object oldValue = values[ordinal];
        values[ordinal] = value;
        if (initializing || Objects.equals(oldValue, value)) {
            return;
        }
        dataEntityState.setChanged(ordinal);
        lastDirty.set(ordinal);
        if (listeners != null) {
            listeners.firePropertyChange(new DataEntityPropertyChangedEventArgs(this, property, oldValue, value));
        }
    }

    private int slot(IDataEntityProperty property) {
        int ordinal = property.getOrdinal();
        if (ordinal >= values.length) {
            values = Arrays.copyOf(values, dataEntityType.getProperties().size());
        }
        return ordinal;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        if (listeners == null) {
            listeners = new PropertyChangeSupport(this);
        }
        listeners.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        if (listeners != null) {
            listeners.removePropertyChangeListener(listener);
        }
    }

    public PropertyChangeListener[] getPropertyChangeListeners() {
        return listeners == null ? new PropertyChangeListener[0] : listeners.getPropertyChangeListeners();
    }

    public void beginInit() {
        initializing = true;
    }

    public void endInit() {
        initializing = false;
    }

    /**
     * True while the object initializes: values set then are neither dirty nor announced.
     */
    public boolean isInitialized() {
        return initializing;
    }

    @Override
    public String toString() {
        return dataEntityType.getName() + (getPkValue() == null ? "" : "(" + getPkValue() + ")");
    }
}
