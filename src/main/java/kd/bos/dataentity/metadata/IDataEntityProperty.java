package kd.bos.dataentity.metadata;

/**
 * A property of a data entity type: its name, its column alias, its position among its type's
 * properties (the ordinal, also the bit of its dirty flag) and the reading and writing of its value
 * on a data entity.
 */
public interface IDataEntityProperty {
    String getName();

    String getAlias();

    Object getDisplayName();

    int getOrdinal();

    IDataEntityType getParent();

    Class<?> getPropertyType();

    Object getValue(Object dataEntity);

    Object getValueFast(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    void setValueFast(Object dataEntity, Object value);
}
