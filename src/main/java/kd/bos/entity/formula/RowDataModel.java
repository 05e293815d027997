package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;

/**
 * Resolves field keys, possibly dotted ("material.name"), against one row of an entry, for
 * expressions and for sorting. The first name of a key is a field of the row, or of a row that
 * owns it (a sub-entry row's parent row, then the header); each further name is a field of the
 * object the name before it refers to. The entry and its model or type given at construction
 * are those of the rows set later.
 */
public class RowDataModel {
    private DynamicObject row;

    public RowDataModel(String entryKey, MainEntityType mainType) {
    }

    public RowDataModel(String entryKey, IDataModel model) {
    }

    /**
     * Makes the given row the one keys are resolved against.
     */
    public void setRowContext(DynamicObject row) {
        this.row = row;
    }

    /**
     * Puts the value of the key on the current row into value; false when the key names no field.
     * A key through an empty reference names a field and gives null.
     */
    public boolean tryGetValue(String key, OutValue<Object> value) {
        String[] names = key.split("\\.");
        Object owner = row;
        IDataEntityProperty property = null;
        while (owner instanceof DynamicObject) {
            property = ((DynamicObject) owner).getDataEntityType().getProperties().get(names[0]);
            if (property != null) {
                break;
            }
            owner = ((DynamicObject) owner).getParent();
        }
        if (property == null) {
            return false;
        }
        Object current = property.getValue(owner);
        for (int i = 1; i < names.length; i++) {
            IDataEntityType type = null;
            if (current instanceof DynamicObject) {
                type = ((DynamicObject) current).getDataEntityType();
            } else if (current == null && property instanceof IComplexProperty) {
                type = ((IComplexProperty) property).getComplexType();
            }
            property = type == null ? null : type.getProperties().get(names[i]);
            if (property == null) {
                return false;
            }
            current = current == null ? null : property.getValue(current);
        }
        value.set(current);
        return true;
    }
}
