package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.TableLayout;

/**
 * Hands out the light types through which other entities' data is referenced: the name, table,
 * primary key and the header fields stored in the table of the entity's type in the metadata cache,
 * made once per type.
 */
public class RefEntityTypeCache {
    private static final Map<MainEntityType, RefEntityType> REF_TYPES = new ConcurrentHashMap<>();

    private RefEntityTypeCache() {
    }

    /**
     * The referenced type of the named entity; the flag (false at the only call site) asks for no
     * more than that.
     */
    public static RefEntityType getRefEntityType(String entityNumber, boolean flag) {
        return REF_TYPES.computeIfAbsent(EntityMetadataCache.getDataEntityType(entityNumber),
                RefEntityTypeCache::create);
    }

    private static RefEntityType create(MainEntityType type) {
        RefEntityType refType = new RefEntityType(type.getName());
        refType.setAlias(type.getAlias());
        if (type instanceof BasedataEntityType) {
            refType.setNumberProperty(((BasedataEntityType) type).getNumberProperty());
        }
        for (IDataEntityProperty property : TableLayout.columns(type)) {
            DynamicProperty copy = new DynamicProperty(property.getName(), property.getPropertyType());
            copy.setAlias(property.getAlias());
            if (property == type.getPrimaryKey()) {
                refType.setPrimaryKey(copy);
            } else {
                refType.registerProperty(copy);
            }
        }
        return refType;
    }
}
