package kd.bos.dataentity.metadata;

/**
 * A property holding a plain value.
 */
public interface ISimpleProperty extends IDataEntityProperty {
}
