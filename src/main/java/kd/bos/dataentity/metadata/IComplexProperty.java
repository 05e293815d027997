package kd.bos.dataentity.metadata;

/**
 * A property holding a reference to another data entity, of its complex type.
 */
public interface IComplexProperty extends IDataEntityProperty {
    IDataEntityType getComplexType();
}
