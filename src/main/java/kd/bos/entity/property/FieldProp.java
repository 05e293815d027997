/*
 * Defines the base form field: a dynamic property that keeps a default value plus system and
 * copyable flags, and writes values straight into the data entity. applyDefaultValue,
 * setFieldValue and setFieldValueForWebApi all end in setValueFast. The web-API path goes through
 * setFieldValue, so a subclass that overrides setFieldValue changes both paths.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;

/**
 * A field of a form: a property with a default value, written through the data model.
 */
public class FieldProp extends DynamicProperty implements IFieldHandle {
    private Object defaultValue;
    private boolean sysField;
    /**
     * Fields are copyable unless this is turned off; sysField starts false.
     */
    private boolean copyable = true;

    public FieldProp() {
    }

    public FieldProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }

    /**
     * Gives the row the field's default value, when it has one.
     */
    @Override
    public void applyDefaultValue(IDataModel model, DynamicObject dataEntity, int rowIndex) {
        // A null default means no default, so the row keeps its current value; a default can
        // therefore never set a field to null.
        if (defaultValue != null) {
            setValueFast(dataEntity, defaultValue);
        }
    }

    @Override
    public void setFieldValue(IDataModel model, DynamicObject dataEntity, Object value) {
        setValueFast(dataEntity, value);
    }

    @Override
    public void setFieldValueForWebApi(IDataModel model, DynamicObject dataEntity, Object value, boolean checkImportable) {
        // Routed through setFieldValue so that a subclass override also governs web-API writes.
        setFieldValue(model, dataEntity, value);
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public boolean isSysField() {
        return sysField;
    }

    public void setSysField(boolean sysField) {
        this.sysField = sysField;
    }

    @Override
    public boolean isCopyable() {
        return copyable;
    }

    public void setCopyable(boolean copyable) {
        this.copyable = copyable;
    }
}
