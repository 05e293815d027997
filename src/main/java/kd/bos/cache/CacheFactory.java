package kd.bos.cache;

/**
 * Hands out the distributed caches, all kept on the Redis server.
 */
public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    /**
     * A cache over the Redis server; keys are kept apart by the region when it is not null.
     */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return new RedisSessionlessCache(region);
    }
}
