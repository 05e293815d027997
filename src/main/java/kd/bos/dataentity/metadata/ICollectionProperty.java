package kd.bos.dataentity.metadata;

/**
 * A property holding a collection of rows of its item type.
 */
public interface ICollectionProperty extends IDataEntityProperty {
    IDataEntityType getItemType();
}
