/*
 * Exercises IAppCache against the distributed cache: put, typed get, remove, expiry, clear and the
 * size limit. Each test uses a random app key so its entries are its own. The clear test writes
 * raw entries in the key layout the cache uses, so that it can check keys registered on the
 * previous day.
 */
package kd.bos.entity.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;

class AppCacheImplTest {

    @Test
    void putReadsBackExpiresAndRemoves() throws InterruptedException {
        IAppCache cache = IAppCache.get("app" + UUID.randomUUID());
        cache.put("node", new TreeNode("0", "n1", "first"));
        TreeNode node = cache.get("node", TreeNode.class);
        assertEquals("n1", node.getId());
        assertEquals("first", node.getText());
        cache.remove("node");
        assertNull(cache.get("node", TreeNode.class));

        cache.put("short", "lives a second", 1);
        assertEquals("lives a second", cache.get("short", String.class));
        // Sleeping 1.5 seconds leaves half a second of margin past the one-second expiry.
        Thread.sleep(1500);
        assertNull(cache.get("short", String.class));
        cache.clear();
    }

    @Test
    void clearRemovesTheKeysPutTodayAndYesterday() {
        String appKey = "app" + UUID.randomUUID();
        IAppCache cache = IAppCache.get(appKey);
        cache.put("today", 1);
        // a key registered yesterday, written as a put of yesterday left it
        DistributeSessionlessCache redis = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache(null, new DistributeCacheHAPolicy(true, true));
        // Raw keys are the account id, a dot and the app key; the per-day registry hash ends with
        // yesterday's day of month.
        String prefix = CacheKeyUtil.getAcctId() + '.' + appKey;
        redis.put(prefix + "_appcache_yesterday", "2");
        redis.hset(prefix + "_appcacheallkeys_" + LocalDate.now().minusDays(1).getDayOfMonth(),
                "yesterday".getBytes(StandardCharsets.UTF_8), "t".getBytes(StandardCharsets.UTF_8));
        assertEquals(Integer.valueOf(2), cache.get("yesterday", Integer.class));

        cache.clear();
        assertNull(cache.get("today", Integer.class));
        assertNull(cache.get("yesterday", Integer.class));
    }

    @Test
    void valueOverTheSizeLimitIsRefused() {
        IAppCache cache = IAppCache.get("app" + UUID.randomUUID());
        // The limit is set after the cache is obtained and still applies, so it is read when put
        // runs. The expected message reports 11 bytes for a 9-character string, so 8 characters
        // stay within 10.
        System.setProperty("bos.appcache.keysize.limit", "10");
        try {
            cache.put("fits", "12345678");
            KDBizException e = assertThrows(KDBizException.class, () -> cache.put("big", "123456789"));
            assertEquals("应用缓存最大允许字节数：10，当前输入字节数：11。", e.getMessage());
            assertNull(cache.get("big", String.class));
            cache.clear();
        } finally {
            // Clearing the property keeps the limit of 10 out of other tests.
            System.clearProperty("bos.appcache.keysize.limit");
        }
    }
}
