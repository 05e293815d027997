package kd.bos.cache;

import redis.clients.jedis.RedisClient;

/**
 * The Redis server of this process: one pooled, thread-safe client, built on first use from the
 * settings {@code redis.host} (default localhost) and {@code redis.port} (default 6379), and shared
 * by every cache over Redis.
 */
public final class Redis {
    private static final RedisClient CLIENT = RedisClient.create(
            System.getProperty("redis.host", "localhost"), Integer.getInteger("redis.port", 6379));

    private Redis() {
    }

    public static RedisClient getClient() {
        return CLIENT;
    }
}
