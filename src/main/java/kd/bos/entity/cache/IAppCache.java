package kd.bos.entity.cache;

/**
 * The cache of one app: values kept as JSON in the distributed cache under the app's keys.
 */
public interface IAppCache {

    /**
     * The cache of the app with this key.
     */
    static IAppCache get(String appKey) {
        return AppCacheImpl.get(appKey);
    }

    void put(String key, Object value);

    /**
     * Stores the value for the given number of seconds.
     */
    void put(String key, Object value, int timeout);

    /**
     * The value read back as the given class, or null when absent.
     */
    <T> T get(String key, Class<T> clazz);

    void remove(String key);

    /**
     * Removes the keys put today and yesterday.
     */
    void clear();
}
