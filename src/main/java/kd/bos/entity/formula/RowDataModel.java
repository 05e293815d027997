package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;

/**
 * Resolves field keys, possibly dotted ("material.name"), against one row of an entry, for
 * expressions and for sorting.
 */
public class RowDataModel {

    public RowDataModel(String entryKey, MainEntityType mainType) {
        throw new UnsupportedOperationException("RowDataModel: no expression engine yet");
    }

    public RowDataModel(String entryKey, IDataModel model) {
        throw new UnsupportedOperationException("RowDataModel: no expression engine yet");
    }

    /**
     * Makes the given row the one keys are resolved against.
     */
    public void setRowContext(DynamicObject row) {
        throw new UnsupportedOperationException("RowDataModel.setRowContext: no expression engine yet");
    }

    /**
     * Puts the value of the key on the current row into value; false when the key names no field.
     */
    public boolean tryGetValue(String key, OutValue<Object> value) {
        throw new UnsupportedOperationException("RowDataModel.tryGetValue: no expression engine yet");
    }
}
