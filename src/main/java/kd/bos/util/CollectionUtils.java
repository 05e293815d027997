/*
 * Null-safe emptiness test: a null collection counts as empty, as does one without elements.
 */
package kd.bos.util;

import java.util.Collection;

/**
 * Null-safe collection helpers.
 */
public class CollectionUtils {
    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
