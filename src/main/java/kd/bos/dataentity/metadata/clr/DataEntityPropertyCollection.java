/*
 * Keeps a type's properties in the order DynamicObjectType.registerProperty adds them, and finds
 * one by name or all of one kind by scanning that order from the start.
 */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * The properties of one type, in order; a property is also found by its name, the case ignored.
 */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private static final long serialVersionUID = 1L;

    /**
     * The property of that name, or null.
     */
    public IDataEntityProperty get(String name) {
        // The first property whose name matches, case ignored, wins; a null name matches none, so
        // the result is null.
        for (IDataEntityProperty property : this) {
            if (property.getName().equalsIgnoreCase(name)) {
                return property;
            }
        }
        return null;
    }

    public List<ICollectionProperty> getCollectionProperties(boolean onlyDbProperty) {
        // A new list is built on each call, in the collection's order, so a caller may change it
        // without touching the type.
        List<ICollectionProperty> properties = new ArrayList<>();
        for (IDataEntityProperty property : this) {
            if (property instanceof ICollectionProperty) {
                properties.add((ICollectionProperty) property);
            }
        }
        return properties;
    }

    public List<IComplexProperty> getComplexProperties(boolean onlyDbProperty) {
        List<IComplexProperty> properties = new ArrayList<>();
        for (IDataEntityProperty property : this) {
            if (property instanceof IComplexProperty) {
                properties.add((IComplexProperty) property);
            }
        }
        return properties;
    }
}
