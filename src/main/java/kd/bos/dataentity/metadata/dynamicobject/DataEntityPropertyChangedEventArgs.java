/*
 * Carries one changed value of a data entity as a standard PropertyChangeEvent, keeping the
 * property object beside its name.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.beans.PropertyChangeEvent;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Sent to a data entity's listeners after one of its values changed.
 */
public class DataEntityPropertyChangedEventArgs extends PropertyChangeEvent {
    private static final long serialVersionUID = 1L;
    private final transient IDataEntityProperty property;

    public DataEntityPropertyChangedEventArgs(Object dataEntity, IDataEntityProperty property, Object oldValue, Object newValue) {
        // The event's property name is taken from the property, so property must not be null; the
        // entity becomes the event source, which getDataEntity returns.
        super(dataEntity, property.getName(), oldValue, newValue);
        this.property = property;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public Object getDataEntity() {
        return getSource();
    }
}
