package kd.bos.entity;

/**
 * Hands out the light types through which other entities' data is referenced.
 */
public class RefEntityTypeCache {
    private RefEntityTypeCache() {
    }

    /**
     * The referenced type of the named entity; the flag is false at the only call site.
     */
    public static RefEntityType getRefEntityType(String entityNumber, boolean flag) {
        throw new UnsupportedOperationException("RefEntityTypeCache.getRefEntityType: not written yet");
    }
}
