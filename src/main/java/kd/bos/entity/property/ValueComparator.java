package kd.bos.entity.property;

import kd.bos.dataentity.utils.StringUtils;

/**
 * Tells whether a primary-key value of a base-data field is its empty value.
 */
public class ValueComparator {

    /**
     * True for null, a blank string and a number zero.
     */
    public boolean compareValue(Object pkValue) {
        if (pkValue instanceof Number) {
            return ((Number) pkValue).longValue() == 0L;
        }
        return StringUtils.isBlank(pkValue);
    }
}
