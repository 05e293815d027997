/*
 * Application-scoped cache over a shared distributed sessionless cache. One instance exists per
 * app key, and values are stored as JSON under keys prefixed with the account id and app key.
 * Every put also records the bare key in a per-day hash "container", keyed by the day of the
 * month. clear walks today's and yesterday's containers to find the keys it should delete. Put,
 * get, remove and clear emit trace spans when real-time tracing is on.
 */
package kd.bos.entity.cache;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;

/**
 * 应用缓存。
 */
final class AppCacheImpl implements IAppCache {
    /**
     * All instances share the same underlying cache; isolation comes only from the key prefixes.
     */
    private final DistributeSessionlessCache cache;
    private final String appKey;

    private static final String SPAN_TYPE_APPCACHE = "appcache";
    private static final String SPAN_PARAM_KEY = "key";
    private static final String SPAN_PARAM_VAL = "val";

    private AppCacheImpl(String appKey) {
        this.appKey = appKey;
        this.cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(
                null, new DistributeCacheHAPolicy(true, true));
    }

    /**
     * 按应用标识缓存的实例
     */
    private static final Map<String, AppCacheImpl> caches = new ConcurrentHashMap<>();

    /**
     * The plain lookup avoids computeIfAbsent on the common hit path. computeIfAbsent still
     * guarantees one instance per app key under concurrency.
     */
    public static AppCacheImpl get(String appKey) {
        AppCacheImpl cache = caches.get(appKey);
        if (cache == null) {
            cache = caches.computeIfAbsent(appKey, k -> new AppCacheImpl(k));
        }
        return cache;
    }

    /**
     * For example, account "a1", app "app" and key "k" give "a1.app_appcache_k".
     */
    private String getFullKey(String key) {
        return CacheKeyUtil.getAcctId() + '.' + appKey + "_appcache_" + key;
    }

    /**
     * Only the day of the month is used, so the same container key recurs every month. For
     * example, offset -1 on the 1st of March yields day 28 or 29 (end of February), and offset 0
     * on the 31st yields 31.
     */
    private String getContainerKey(int offset) {
        // 按日期中的日号区分容器
        LocalDate today = LocalDate.now();
        int day = today.plusDays(offset).getDayOfMonth();
        return CacheKeyUtil.getAcctId() + '.' + appKey + "_appcacheallkeys_" + day;
    }

    /**
     * Stores the bare key, not the full key, as the hash field, with the write time as its value.
     * A repeated put overwrites the field, so keys are not duplicated.
     */
    private void putKeyToContainer(String key) {
        if (key == null) {
            return;
        }
        String containerKey = getContainerKey(0);
        cache.hset(containerKey, key.getBytes(StandardCharsets.UTF_8), LocalDateTime.now()
                .toString()
                .getBytes(StandardCharsets.UTF_8));
    }

    private List<String> getContainerAllKeys(String containerKey) {
        Map<byte[], byte[]> map = cache.hgetAll(containerKey);
        List<String> list = new ArrayList<>(map.size());
        for (byte[] bytes : map.keySet()) {
            list.add(new String(bytes, StandardCharsets.UTF_8));
        }
        return list;
    }

    /**
     * The JSON length in UTF-8 bytes is checked against the size limiter before the write. A null
     * JSON value skips the check.
     */
    @Override
    public void put(String key, Object value) {
        String fullKey = getFullKey(key);
        String jsonValue = SerializationUtils.toJsonString(value);
        if (jsonValue != null) {
            AppCacheLimiterService.limitSize(jsonValue.getBytes(StandardCharsets.UTF_8).length);
        }
        cache.put(fullKey, jsonValue);
        if (EntityTracer.isRealtime()) {
            try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_APPCACHE, "put")) {
                span.addTag(SPAN_PARAM_KEY, fullKey);
                span.addLocaleTag(SPAN_PARAM_VAL, jsonValue);
            }
        }
        // Registering the key after the write lets clear find it, but only through the container
        // of the current day.
        putKeyToContainer(key);
    }

    @Override
    public void put(String key, Object value, int timeout) {
        String fullKey = getFullKey(key);
        String jsonValue = SerializationUtils.toJsonString(value);
        if (jsonValue != null) {
            AppCacheLimiterService.limitSize(jsonValue.getBytes(StandardCharsets.UTF_8).length);
        }
        // Same flow as the untimed put; the timeout is passed straight to the cache. The container
        // entry itself gets no timeout here.
        cache.put(fullKey, jsonValue, timeout);
        if (EntityTracer.isRealtime()) {
            try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_APPCACHE, "put")) {
                span.addTag(SPAN_PARAM_KEY, fullKey);
                span.addLocaleTag(SPAN_PARAM_VAL, jsonValue);
                span.addLocaleTag("timeout", timeout);
            }
        }
        putKeyToContainer(key);
    }

    @Override
    public <T> T get(String key, Class<T> clazz) {
        String fullKey = getFullKey(key);
        String jsonValue = cache.get(fullKey);
        if (EntityTracer.isRealtime()) {
            try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_APPCACHE, "get")) {
                span.addTag(SPAN_PARAM_KEY, fullKey);
                span.addLocaleTag(SPAN_PARAM_VAL, jsonValue);
            }
        }
        // Treats both a missing value and an empty string as absent and returns null without
        // deserializing.
        if (jsonValue == null || jsonValue.isEmpty()) {
            return null;
        }
        return SerializationUtils.fromJsonString(jsonValue, clazz);
    }

    /**
     * The key stays registered in its day container, so a later clear may remove it again; that is
     * harmless.
     */
    @Override
    public void remove(String key) {
        String fullKey = getFullKey(key);
        cache.remove(fullKey);
        if (EntityTracer.isRealtime()) {
            try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_APPCACHE, "remove")) {
                span.addTag(SPAN_PARAM_KEY, fullKey);
            }
        }
    }

    /**
     * Rebuilds each full key from the stored bare key, deletes it, then drops the container
     * itself.
     */
    private void clearWithOffset(int offset) {
        String containerKey = getContainerKey(offset);
        List<String> keys = getContainerAllKeys(containerKey);
        for (String key : keys) {
            cache.remove(getFullKey(key));
        }
        cache.remove(containerKey);
        if (EntityTracer.isRealtime()) {
            try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_APPCACHE, "clear")) {
                span.addTag(SPAN_PARAM_KEY, containerKey);
            }
        }
    }

    /**
     * 1. 释放当天的所有Key
     * 2. 释放昨天的所有Key
     */
    @Deprecated
    @Override
    public void clear() {
        // Only today's and yesterday's containers are cleared, so keys that were put and last
        // registered two or more days ago are not removed.
        clearWithOffset(0);
        clearWithOffset(-1);
    }
}
