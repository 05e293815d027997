package kd.bos.entity.formula;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

/**
 * Maps a field key to the properties along its path.
 */
public class MemberVarParser {
    private MemberVarParser() {
    }

    /**
     * The properties that a key, possibly dotted ("material.name"), passes through, the field
     * itself last. The first name is looked up on the header and, when includeEntries is true,
     * on every entry below it; each further name on the type the property before it refers to
     * (a reference's type, or an entry's row type). Empty when a name is not found.
     */
    public static List<DynamicProperty> findPropertys(MainEntityType mainType, String key, boolean includeEntries) {
        String[] names = key.split("\\.");
        List<DynamicProperty> path = new ArrayList<>(names.length);
        IDataEntityProperty property = includeEntries ? mainType.findProperty(names[0])
                : mainType.getProperties().get(names[0]);
        for (int i = 0; property instanceof DynamicProperty; i++) {
            path.add((DynamicProperty) property);
            if (i + 1 == names.length) {
                return path;
            }
            IDataEntityType type = null;
            if (property instanceof IComplexProperty) {
                type = ((IComplexProperty) property).getComplexType();
            } else if (property instanceof ICollectionProperty) {
                type = ((ICollectionProperty) property).getItemType();
            }
            property = type == null ? null : type.getProperties().get(names[i + 1]);
        }
        return Collections.emptyList();
    }
}
