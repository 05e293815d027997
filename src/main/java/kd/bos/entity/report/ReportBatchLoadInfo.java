/*
 * Tracks batch loading of report data. It keeps sorted concurrent maps of cached dataset ids and
 * row counts per batch index, plus a list of batches that had no rows. Loading counts as complete
 * once batches with row counts plus empty batches reach the total batch count.
 */
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentSkipListMap;

import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 报表批量加载信息
 */
@SdkPublic
public class ReportBatchLoadInfo implements Serializable {

    private int batchCount = 1;
    private ConcurrentSkipListMap<Integer, String> batchIndex2CachedDataSetIds = new ConcurrentSkipListMap<>();
    private ConcurrentSkipListMap<Integer, Integer> batchIndex2RowCounts = new ConcurrentSkipListMap<>();
    private ArrayList<Integer> noDataBatchIndexs = new ArrayList<>();

    /**
     * 获取出总的批次数.
     */
    @SdkInternal
    public int getBatchCount() {
        return batchCount;
    }

    /**
     * 设置总的批次数
     */
    @SdkInternal
    public void setBatchCount(int batchCount) {
        this.batchCount = batchCount;
    }

    /**
     * 获取没有数据的批
     */
    @SdkInternal
    public ArrayList<Integer> getNoDataBatchIndexs() {
        return noDataBatchIndexs;
    }

    /**
     * 获取批与行数映射关系
     */
    @SdkInternal
    public ConcurrentSkipListMap<Integer, Integer> getBatchIndex2RowCounts() {
        return batchIndex2RowCounts;
    }

    /**
     * 获取已缓存批与数据集映射关系
     */
    @SdkInternal
    public ConcurrentSkipListMap<Integer, String> getBatchIndex2CachedDataSetIds() {
        return batchIndex2CachedDataSetIds;
    }

    /**
     * 是否全部数据都加载好
     */
    public boolean isAllBatchLoaded() {
        return getBatchIndex2RowCounts().size() + getNoDataBatchIndexs().size() >= getBatchCount();
    }

    /**
     * 已缓存条数
     */
    public int getLoadedRowCount() {
        int rowCountCached = 0;
        for (Integer value : getBatchIndex2RowCounts().values()) {
            rowCountCached += value;
        }
        return rowCountCached;
    }

    /**
     * 预估总条数
     */
    public int getEstimateTotalRowCount() {
        if (isAllBatchLoaded()) {
            return getLoadedRowCount();
        }

        int loadedRowCount = getLoadedRowCount();
        int loadedBatchCount = getBatchIndex2RowCounts().size();
        if (loadedBatchCount == 0) {
            loadedBatchCount = 1;
        }
        // Before loading finishes, the total is extrapolated from the average rows per batch in
        // the row-count map; with 10 batches and 3 loaded holding 120 rows, the estimate is 10 *
        // 120 / 3 = 400. The product is taken in long so it cannot overflow int. A zero loaded
        // count becomes 1 so nothing is divided by zero, which gives 0.
        return (int) ((long) getBatchCount() * loadedRowCount / loadedBatchCount);
    }
}
