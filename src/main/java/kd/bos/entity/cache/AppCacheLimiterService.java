/*
 * Enforces a maximum size on application cache values. AppCacheImpl.put passes each JSON length,
 * in UTF-8 bytes, to limitSize, which acquires that count from a count limiter built from a
 * configurable integer limit.
 */
package kd.bos.entity.cache;

import kd.bos.dataentity.limiter.CountLimiterPolicy;
import kd.bos.dataentity.limiter.ICreator;
import kd.bos.dataentity.limiter.IRateLimiter;
import kd.bos.dataentity.limiter.LimiterIntConfig;
import kd.bos.dataentity.resource.ResManager;

final class AppCacheLimiterService {

    private static final String BOS_ENTITY_CORE = "bos-entity-core";

    /**
     * The config key is "bos.appcache.keysize.limit" and the default is 5 * 1024 * 1024 =
     * 5,242,880.
     */
    static final LimiterIntConfig target =
            new LimiterIntConfig("bos.appcache.keysize.limit", 5 * 1024 * 1024, -1);

    /**
     * The message factory formats the limiter's maximum and the offending count into a localized
     * text.
     */
    static final ICreator<IRateLimiter> policy = target.buildLimiterPolicy(config -> new CountLimiterPolicy(config,
            (limiter, count) -> String.format(ResManager.loadKDString("应用缓存最大允许字节数：%1$s，当前输入字节数：%2$s。",
                    "AppCacheLimit_0", BOS_ENTITY_CORE), limiter.getMax(), count)));

    /**
     * The size passed in is a length in UTF-8 bytes, as computed by the caller.
     */
    public static void limitSize(int size) {
        policy.create().acquire(size);
    }

    /**
     * 获取应用缓存大小的限流配置。
     */
    public static LimiterIntConfig getLimiterConfig() {
        return target;
    }
    
}
