/*
 * Sends each cache call to the shared Redis client with the region prefix before the key: values
 * go through string commands and hashes through binary ones.
 */
package kd.bos.cache;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A sessionless cache over the Redis server; a region, when given, prefixes every key with
 * "region:".
 */
class RedisSessionlessCache implements DistributeSessionlessCache {
    private final String prefix;

    RedisSessionlessCache(String region) {
        // Region "orders" turns key "a" into "orders:a"; a null region leaves keys as they are.
        this.prefix = region == null ? "" : region + ':';
    }

    @Override
    public void put(String key, String value) {
        if (value == null) {
            remove(key);
        } else {
            Redis.getClient().set(prefix + key, value);
        }
    }

    @Override
    public void put(String key, String value, int timeoutSeconds) {
        if (value == null) {
            remove(key);
        } else {
            // SETEX stores the value together with its time to live in one command.
            Redis.getClient().setex(prefix + key, timeoutSeconds, value);
        }
    }

    @Override
    public String get(String key) {
        return Redis.getClient().get(prefix + key);
    }

    @Override
    public void remove(String key) {
        Redis.getClient().del(prefix + key);
    }

    @Override
    public void hset(String key, byte[] field, byte[] value) {
        Redis.getClient().hset(bytes(key), field, value);
    }

    @Override
    public Map<byte[], byte[]> hgetAll(String key) {
        return Redis.getClient().hgetAll(bytes(key));
    }

    private byte[] bytes(String key) {
        // Hash keys get the same prefix and are encoded as UTF-8.
        return (prefix + key).getBytes(StandardCharsets.UTF_8);
    }
}
