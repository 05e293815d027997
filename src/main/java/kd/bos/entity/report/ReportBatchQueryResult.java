package kd.bos.entity.report;

/**
 * The result of loading one batch: the id of its cached data set (blank when the batch is empty)
 * and, for a tree, the count of its root rows.
 */
public class ReportBatchQueryResult {
    private final String cacheId;
    private Integer rootCounts = 0;

    public ReportBatchQueryResult(String cacheId) {
        this.cacheId = cacheId;
    }

    public String getCacheId() {
        return cacheId;
    }

    public Integer getRootCounts() {
        return rootCounts;
    }

    public void setRootCounts(Integer rootCounts) {
        this.rootCounts = rootCounts;
    }
}
