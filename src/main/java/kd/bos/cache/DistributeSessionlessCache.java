package kd.bos.cache;

import java.util.Map;

/**
 * A key/value and hash store shared by every session and node.
 */
public interface DistributeSessionlessCache {

    /**
     * Stores the value with no timeout; a null value removes the key.
     */
    void put(String key, String value);

    /**
     * Stores the value for the given number of seconds; a null value removes the key.
     */
    void put(String key, String value, int timeoutSeconds);

    /**
     * The value, or null when absent.
     */
    String get(String key);

    void remove(String key);

    void hset(String key, byte[] field, byte[] value);

    /**
     * Every field of the hash; an empty map when it is absent.
     */
    Map<byte[], byte[]> hgetAll(String key);
}
