package kd.bos.flex;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.FlexEntityType;

/**
 * Reads and stores flex-field values.
 */
public class FlexService {
    private FlexService() {
    }

    /**
     * The ids of the flex items that one basedata record uses.
     */
    public static List<Long> getBaseUseFlexProperties(String baseEntityNumber, Object basePk,
            String flexPropertyKey) {
        throw new UnsupportedOperationException("FlexService.getBaseUseFlexProperties: not written yet");
    }

    /**
     * Stores the flex value and returns its id; 0 when nothing was stored.
     */
    public static long save(FlexEntityType type, DynamicObject flexValue) {
        throw new UnsupportedOperationException("FlexService.save: not written yet");
    }
}
