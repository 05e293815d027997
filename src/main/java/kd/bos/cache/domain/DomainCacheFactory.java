package kd.bos.cache.domain;

/**
 * Hands out the page-model cache stores.
 */
public class DomainCacheFactory {
    private static final ModelCacheStorage NORMAL = new RedisModelCacheStorage("");
    private static final ModelCacheStorage BIG_OBJECT = new RedisModelCacheStorage("bigobject:");

    private DomainCacheFactory() {
    }

    /**
     * The normal store, or with bigObject the store for pages with very large entries. Both are
     * on the Redis server: the normal store uses the callers' keys as they are, the big-object
     * store puts "bigobject:" before them.
     */
    public static ModelCacheStorage getModelCache(boolean bigObject) {
        return bigObject ? BIG_OBJECT : NORMAL;
    }
}
