package kd.bos.entity.flex;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDException;

/**
 * Builds the types of flex-field values from the flex types put in by id. A flex type lists its
 * items (its flex properties) and has, for each, a property named by the item's flex field: a
 * text item or a base-data item.
 */
public class FlexEntityMetaUtils {
    private static final Map<Object, FlexEntityType> FLEX_TYPES = new ConcurrentHashMap<>();

    private FlexEntityMetaUtils() {
    }

    /**
     * Serves the flex type under its id from now on.
     */
    public static void putFlexType(Object flexTypeId, FlexEntityType flexType) {
        FLEX_TYPES.put(flexTypeId, flexType);
    }

    /**
     * The type of the values of an entity's flex field: the items of the flex type that are used,
     * each a property named "$$" + flexKey + "__" + its flex field.
     */
    public static FlexEntityType getBasedataPropFlexEntityType(String mainEntityNumber, String flexKey,
            Object flexTypeId, List<Long> usedFlexPropertyIds) {
        FlexEntityType flexType = FLEX_TYPES.get(flexTypeId);
        if (flexType == null) {
            throw new KDException("Flex type " + flexTypeId + " of " + mainEntityNumber + "." + flexKey + " not found");
        }
        FlexEntityType type = new FlexEntityType(flexType.getName());
        for (FlexProperty item : flexType.getFlexProperties()) {
            if (!usedFlexPropertyIds.contains(item.getId())) {
                continue;
            }
            String name = "$$" + flexKey + "__" + item.getFlexField();
            IDataEntityProperty itemProp = flexType.getProperties().get(item.getFlexField());
            if (itemProp instanceof BasedataProp) {
                type.registerProperty(new BasedataProp(name, (DynamicObjectType) ((BasedataProp) itemProp).getComplexType()));
            } else if (itemProp instanceof TextProp) {
                type.registerProperty(new TextProp(name));
            } else {
                throw new KDException("Flex item " + item.getFlexField() + " of " + flexType.getName()
                        + " is neither a text nor a base-data property");
            }
            type.getFlexProperties().add(item);
        }
        return type;
    }
}
