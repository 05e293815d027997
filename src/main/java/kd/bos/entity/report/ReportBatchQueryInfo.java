package kd.bos.entity.report;

import java.io.Serializable;

/**
 * The plan of a query loaded by batches: how many batches, how many rows may stay cached, and
 * the row count of the whole query (its batch-by result).
 */
public class ReportBatchQueryInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private int batchCount;
    private int maxRowCountCached;
    private BatchBy batchBy;

    public int getBatchCount() {
        return batchCount;
    }

    public void setBatchCount(int batchCount) {
        this.batchCount = batchCount;
    }

    public int getMaxRowCountCached() {
        return maxRowCountCached;
    }

    public void setMaxRowCountCached(int maxRowCountCached) {
        this.maxRowCountCached = maxRowCountCached;
    }

    public BatchBy getBatchBy() {
        return batchBy;
    }

    public void setBatchBy(BatchBy batchBy) {
        this.batchBy = batchBy;
    }

    /**
     * What the batch-by query found: the row count of the whole query.
     */
    public static class BatchBy implements Serializable {
        private static final long serialVersionUID = 1L;
        private final int rowCount;

        public BatchBy(int rowCount) {
            this.rowCount = rowCount;
        }

        public int getRowCount() {
            return rowCount;
        }
    }
}
