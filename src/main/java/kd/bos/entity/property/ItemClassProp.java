package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;

/**
 * A base-data field whose entity is chosen per row by its type field (an ItemClassTypeProp).
 */
public class ItemClassProp extends BasedataProp {
    private String typePropName;

    public ItemClassProp() {
    }

    public ItemClassProp(String name, DynamicObjectType complexType, String typePropName) {
        super(name, complexType);
        this.typePropName = typePropName;
    }

    /**
     * The type named by the row's type field, or the field's own type when the row names none.
     */
    @Override
    public IDataEntityType getComplexType(DynamicObject dataEntity) {
        Object entityNumber = typePropName == null ? null : dataEntity.get(typePropName);
        return StringUtils.isBlank(entityNumber) ? getComplexType()
                : EntityMetadataCache.getDataEntityType(entityNumber.toString());
    }

    public String getTypePropName() {
        return typePropName;
    }

    public void setTypePropName(String typePropName) {
        this.typePropName = typePropName;
    }
}
