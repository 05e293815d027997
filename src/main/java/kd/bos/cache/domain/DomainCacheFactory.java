package kd.bos.cache.domain;

/**
 * Hands out the page-model cache stores.
 */
public class DomainCacheFactory {
    private DomainCacheFactory() {
    }

    /**
     * The normal store, or with bigObject the store for pages with very large entries.
     */
    public static ModelCacheStorage getModelCache(boolean bigObject) {
        throw new UnsupportedOperationException("DomainCacheFactory.getModelCache: the page cache is not written yet");
    }
}
