package kd.bos.cache.domain;

/**
 * The store behind the page-model cache: string values and string lists by key, each with an
 * optional time to live in seconds. List indexes are 0-based.
 */
public interface ModelCacheStorage {
    /**
     * The value, or null when the key is absent.
     */
    String get(String key);

    void put(String key, String value, int timeout);

    /**
     * The list element at index, or null when there is none.
     */
    String getListObject(String key, int index);

    /**
     * The whole list; empty when the key is absent.
     */
    String[] getList(String key);

    /**
     * count elements from start (fewer at the end of the list).
     */
    String[] getList(String key, int start, int count);

    /**
     * Appends the values and sets the key's time to live.
     */
    void addList(String key, String[] values, int timeout);

    void addList(String key, String[] values);

    /**
     * Inserts each value at list position index in turn, so later values push earlier ones down:
     * values {a, b} inserted at 1 into {x, y} give {x, b, a, y}. Callers pass a block last-first to
     * keep its order.
     */
    void insertList(String key, int index, String[] values);

    /**
     * The list's length; 0 when the key is absent.
     */
    int getListLength(String key);

    void removeListObject(String key, int index);

    /**
     * Removes count elements from start.
     */
    void removeListObjects(String key, int start, int count);

    void setListObject(String key, int index, String value);

    /**
     * Replaces the list with the values (none leaves no key) and sets its time to live.
     */
    void resetList(String key, String[] values, int timeout);

    void expireAfter(String key, int timeout);

    void remove(String[] keys);
}
