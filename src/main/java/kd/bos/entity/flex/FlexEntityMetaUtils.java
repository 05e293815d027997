package kd.bos.entity.flex;

import java.util.List;

import kd.bos.entity.FlexEntityType;

/**
 * Builds the types of flex-field values.
 */
public class FlexEntityMetaUtils {
    private FlexEntityMetaUtils() {
    }

    /**
     * The type of the values of an entity's flex field, for a flex type and the flex items used.
     */
    public static FlexEntityType getBasedataPropFlexEntityType(String mainEntityNumber, String flexKey,
            Object flexTypeId, List<Long> usedFlexPropertyIds) {
        throw new UnsupportedOperationException("FlexEntityMetaUtils.getBasedataPropFlexEntityType: not written yet");
    }
}
