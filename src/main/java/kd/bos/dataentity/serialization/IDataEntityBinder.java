package kd.bos.dataentity.serialization;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Decides, property by property, what the entity serializer writes. Every member has a default,
 * so a binder overrides only what it changes and falls back on the default for the rest.
 */
public interface IDataEntityBinder {

    /**
     * By default: a collection property (entry rows) only when the option includes collection
     * properties, a complex property (a referenced object) only when it includes complex
     * properties, and every other property.
     */
    default boolean isSerializProperty(IDataEntityProperty prop, DataEntitySerializerOption option) {
        if (prop instanceof ICollectionProperty) {
            return option.isIncludeCollectionProperty();
        }
        if (prop instanceof IComplexProperty) {
            return option.isIncludeComplexProperty();
        }
        return true;
    }
}
