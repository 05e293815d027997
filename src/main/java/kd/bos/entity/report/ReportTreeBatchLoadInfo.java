/*
 * Extends the batch loading info with a count of root tree rows per batch, kept in ascending batch
 * order so that tree paging can sum the counts batch by batch.
 */
package kd.bos.entity.report;

import java.util.concurrent.ConcurrentSkipListMap;

/**
 * 树形结构新增短期结果集分页字段
 */
public class ReportTreeBatchLoadInfo extends ReportBatchLoadInfo {
    private static final long serialVersionUID = -4714505235895029409L;

    /**
     * 批次index ->  根节点行数
     */
    private ConcurrentSkipListMap<Integer, Integer> batchIndex2RootRowCount = new ConcurrentSkipListMap<>();

    public ConcurrentSkipListMap<Integer, Integer> getBatchIndex2RootRowCount() {
        return batchIndex2RootRowCount;
    }
}
