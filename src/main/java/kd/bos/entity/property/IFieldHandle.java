package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * The behaviour of a field in a form's data model: its default value, whether it is a system
 * field or copyable, and how the model writes it.
 */
public interface IFieldHandle {
    void applyDefaultValue(IDataModel model, DynamicObject dataEntity, int rowIndex);

    boolean isSysField();

    boolean isCopyable();

    void setFieldValue(IDataModel model, DynamicObject dataEntity, Object value);

    void setFieldValueForWebApi(IDataModel model, DynamicObject dataEntity, Object value, boolean checkImportable);
}
