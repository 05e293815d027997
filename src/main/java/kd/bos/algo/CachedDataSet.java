package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A result kept in the data-set cache under its id, read by position.
 */
public class CachedDataSet {
    private final String cacheId;
    private final RowMeta rowMeta;
    private final List<Row> rows;

    CachedDataSet(String cacheId, RowMeta rowMeta, List<Row> rows) {
        this.cacheId = cacheId;
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public String getCacheId() {
        return cacheId;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public int getRowCount() {
        return rows.size();
    }

    /**
     * The rows from start on, at most limit of them, as a list of their own that can be
     * serialized; empty when start is past the end.
     */
    public List<Row> getList(int start, int limit) {
        if (start >= rows.size()) {
            return Collections.emptyList();
        }
        return new ArrayList<>(rows.subList(start, Math.min(rows.size(), start + limit)));
    }

    /**
     * Drops this set from the cache.
     */
    public void close() {
        Algo.removeCacheDataSet(cacheId);
    }
}
