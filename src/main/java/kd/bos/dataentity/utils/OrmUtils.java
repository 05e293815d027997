/*
 * Copies a DynamicObject by walking its type's properties. Collection properties are copied row by
 * row, through recursive calls, into the copy's own collection. Every other value is set directly,
 * so referenced objects are shared with the source. The copy ends with no recorded changes.
 */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Copies of data entities.
 */
public class OrmUtils {
    private OrmUtils() {
    }

    /**
     * A copy of the object with copies of its entry rows; referenced objects are shared. With
     * clearPrimaryKeyValue the copies have no primary key.
     */
    public static Object clone(DynamicObject source, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        IDataEntityProperty primaryKey = source.getDataEntityType().getPrimaryKey();
        for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
            Object value = property.getValueFast(source);
            if (property instanceof ICollectionProperty) {
                // Cloned rows are added to the collection the new object already holds for this
                // property, not to the source's collection.
                DynamicObjectCollection rows = (DynamicObjectCollection) property.getValueFast(copy);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add((DynamicObject) clone(row, onlyDbProperty, clearPrimaryKeyValue));
                }
            } else if (!(clearPrimaryKeyValue && property == primaryKey)) {
                // With clearPrimaryKeyValue the key keeps the copy's initial value. The same flag
                // reaches every row through the recursion.
                copy.setLocalValue(property, value);
            }
        }
        // Resets the change tracking the copying may have recorded, so the copy starts as
        // unchanged.
        copy.getLastDirty().clear();
        copy.getDataEntityState().setDirty(false);
        return copy;
    }
}
