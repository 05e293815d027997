package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The data-set cache of this process: results are put in under a new id, read back by it and
 * removed.
 */
public final class Algo {
    private static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();

    private Algo() {
    }

    /**
     * Caches the rows and gives the id they are kept under.
     */
    public static String putCacheDataSet(RowMeta rowMeta, List<Row> rows) {
        String id = UUID.randomUUID().toString();
        CACHE.put(id, new CachedDataSet(id, rowMeta, new ArrayList<>(rows)));
        return id;
    }

    public static CachedDataSet getCacheDataSet(String id) {
        CachedDataSet dataSet = id == null ? null : CACHE.get(id);
        if (dataSet == null) {
            throw new AlgoException("Cache dataset not found or timed out: " + id);
        }
        return dataSet;
    }

    public static void removeCacheDataSet(String id) {
        if (id != null) {
            CACHE.remove(id);
        }
    }
}
