/*
 * Serves tree-shaped report results that are loaded in batches, extending the batch result so that
 * pages are counted in root rows across batches. addBatchData records how many root rows each
 * batch holds. parseBatchIndex and parseStartIndex then turn a page start counted in root rows
 * into a batch index and a start within that batch, and enoughLoaded decides which batches must be
 * loaded first. A blank parentId defers to the plain batch logic, parentId "0" means paging the
 * roots, and any other parentId means expanding a group whose children are found by scanning the
 * pid and rowid columns.
 */
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 树形分批结果集
 */
public class ReportTreeByBatchTaskResult extends ReportByBatchTaskResult {
    private static final String SPAN_TYPE = "ReportTreeByBatchTaskResult";

    @Override
    public ReportTreeBatchLoadInfo getBatchLoadInfo() {
        // The cast relies on the batch info being the tree variant, which is the only type this
        // class's constructor accepts.
        return (ReportTreeBatchLoadInfo) super.getBatchLoadInfo();
    }

    public ReportTreeByBatchTaskResult(String pageId, String firstBatchDataSetCacheId, List<AbstractReportColumn> reportColumns,
                                       ReportBatchQueryInfo batchQueryInfo, ReportTreeBatchLoadInfo batchInfo) {
        super(pageId, firstBatchDataSetCacheId, reportColumns, batchQueryInfo, batchInfo);
    }

    @Override
    public Tuple<Integer, Boolean> addBatchData(int start, int limit, int batchIndex, String parentId, Integer currentSeq, ReportBatchQueryResult result) {
        try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE, "addBatchData", EntityTraceHint.getHintDisLinkAPM())) {
            // The batch's root count is stored under its batch index before delegating; loading
            // the same batch again replaces its count rather than adding to it.
            span.addLocaleTag("rootCounts", result.getRootCounts());
            // 添加该批次根的数量，用于计算实际的startIndex
            this.getBatchLoadInfo().getBatchIndex2RootRowCount().put(batchIndex, result.getRootCounts());
            return super.addBatchData(start, limit, batchIndex, parentId, currentSeq, result);
        }
    }

    @Override
    protected Tuple<Boolean, List<Integer>> enoughLoaded(int start, int limit, String parentId, Integer currentSeq) {
        // Holds batch indexes; a single -1 means the needed batch is not yet known.
        ArrayList<Integer> batchIndexs = new ArrayList<>(10);
        if (StringUtils.isBlank(parentId)) {
            return super.enoughLoaded(start, limit, parentId, currentSeq);
        }
        if (!StringUtils.equals(parentId, "0")) {
            // 子分组只要收到后续有请求并且有数据行，则肯定够分页，因为必定是从第一批开始查！
            return new Tuple<>(true, batchIndexs);
        }
        // Negative when the recorded roots cannot reach start.
        int batchIndex = parseBatchIndex(start, limit, parentId, currentSeq);
        if (batchIndex < 0) {
            // parentId为根且start大于全部根的数量，则说明不需要查询
            batchIndexs.add(-1);
            return new Tuple<>(false, batchIndexs);
        }
        int rowCount = 0;//根节点的累计行数
        boolean enough = false;//根节点行数是否足够
        //获取根节点的批次号
        for (Map.Entry<Integer, Integer> entry : this.getBatchLoadInfo().getBatchIndex2RootRowCount().entrySet()) {
            // Keys iterate in ascending batch order. Example: root counts 30, 40 and 50 for
            // batches 0 to 2, with start 50 and limit 30. Batch 0 reaches 30 and is skipped, batch
            // 1 reaches 70 and is added, and batch 2 reaches 120, is added and covers 80, giving
            // [1, 2].
            Integer k = entry.getKey();
            rowCount += entry.getValue();
            if (rowCount >= start) {
                batchIndexs.add(k);
            }
            if (rowCount >= start + limit){
                enough = true;
                break;
            }
        }
        if (enough && batchIndexs.size() != 0) {// 根节点够
            // Covering batches that have no cached data set id are returned with false so they can
            // be loaded; the page is ready only when all of them are cached.
            ArrayList<Integer> needLoadBatchIndexs = new ArrayList<>(10);
            for (Integer index : batchIndexs) {// 是否够各个根分组的全部批次
                if (!this.getBatchLoadInfo().getBatchIndex2CachedDataSetIds().containsKey(index)) {
                    needLoadBatchIndexs.add(index);
                }
            }
            if (needLoadBatchIndexs.size() > 0) {
                return new Tuple<>(false, needLoadBatchIndexs);
            }
            return new Tuple<>(true, batchIndexs);
        }
        // The recorded roots end before start+limit, so the further batch that is needed cannot be
        // computed yet.
        batchIndexs.clear();
        batchIndexs.add(-1); //批次未知
        return new Tuple<>(false, batchIndexs);
    }

    @Override
    protected int parseBatchIndex(int start, int limit, String parentId, Integer currentSeq) {
        // Plain paging uses the superclass rule unchanged.
        if (StringUtils.isBlank(parentId)) {
            return super.parseBatchIndex(start, limit, parentId, currentSeq);
        }
        // While scrolling, currentSeq replaces start as the row position passed to the superclass.
        if (null != currentSeq) {
            return super.parseBatchIndex(currentSeq, limit, parentId, currentSeq);
        }
        if (!StringUtils.equals(parentId, "0")) {//子分组只要收到后续有请求并且有数据行，则肯定够分页，因为必定是从第一批开始查！
            return 0; //将根批次号设置为0
        }
        // Finds the first batch whose cumulative root count reaches start: with counts 30 and 40,
        // start 50 gives batch 1. A start equal to a running total picks the earlier batch.
        int rowCount = 0;//根节点的累计行数
        for (Map.Entry<Integer, Integer> entry : this.getBatchLoadInfo().getBatchIndex2RootRowCount().entrySet()) {
            Integer batchIndex = entry.getKey();
            rowCount += entry.getValue();
            if (rowCount >= start) {
                return batchIndex;
            }
        }
        // Start lies beyond every recorded root.
        return -1;
    }

    @Override
    protected int parseStartIndex(int start, int limit, String parentId, Integer currentSeq) {
        if (StringUtils.isBlank(parentId)) {
            return super.parseStartIndex(start, limit, null, null);
        }
        if (null != currentSeq) { // 窗口滚动加载
            return super.parseStartIndex(currentSeq, limit, null, null);
        }
        if (!StringUtils.equals(parentId, "0")) {//子分组只要收到后续有请求并且有数据行，则肯定够分页，因为必定是从第一批开始查！
            return start;
        }
        // Subtracts the roots of earlier batches: counts 30 and 40 with start 50 give 50 - 30 = 20
        // within batch 1. This walk matches parseBatchIndex, so both pick the same batch.
        int rowCount = 0;//根节点的累计行数
        //根据根节点在该批次的分页开始行开始，获取该批次的真正StartIndex（从0开始算）
        for (Map.Entry<Integer, Integer> entry : this.getBatchLoadInfo().getBatchIndex2RootRowCount().entrySet()) {
            Integer count = entry.getValue();
            rowCount += count;
            if (rowCount >= start) {
                return start - (rowCount - count);
            }
        }
        // No recorded batch reaches start.
        return -1;
    }

    /**
     * 根据parentId取点击的dataSet数据行
     *
     * @param startIndexOfThisBatch     起始行
     * @param limit     多少行
     * @param cachedDataSet   cache dataSet
     * @param parentId  childRowId
     * @param currentSeq 当前窗口分页开始标志位
     */
    @Override
    protected List<Row> getAllRowByParentId(int startIndexOfThisBatch, int limit, CachedDataSet cachedDataSet, String parentId,Integer currentSeq) {
        // Plain paging reads the slice directly.
        if (StringUtils.isBlank(parentId)){
            return cachedDataSet.getList(startIndexOfThisBatch, limit);
        }
        int startIndex = startIndexOfThisBatch;
        int realLimit = limit;
        if (null == currentSeq) { // 首次，分组-start不一定是当前实际start
            startIndex = 0;
            realLimit = startIndexOfThisBatch + limit;//合并查同批次时，startIndex从0开始
        }
        // Without currentSeq this collects the first start+limit children of the batch; with
        // currentSeq it collects limit children beginning at that row.
        List<Row> allRows = getRowByParentId(startIndex, limit, realLimit, parentId, cachedDataSet);
        if (null != currentSeq) { //窗口滚动。直接取limit条
            startIndexOfThisBatch = 0;
        }
        // Example without currentSeq: start 20 and limit 10 with 35 children found returns
        // children 20 to 29; with 12 found it returns an empty list.
        if (allRows.size() < startIndexOfThisBatch) {
            return Collections.emptyList();
        } else if (allRows.size() > realLimit) {
            return allRows.subList(startIndexOfThisBatch, realLimit); //返回当前分组-start+limit
        } else {
            return allRows.subList(startIndexOfThisBatch, allRows.size()); //最后一页，返回分组所有
        }
    }

    private List<Row> getRowByParentId(int startIndex, int limit, int realLimit, String parentId, CachedDataSet cachedDataSet) {
        // Rows are read in chunks of at least 1000, or limit if larger. The target is tested only
        // between chunks, so the result can exceed realLimit.
        int readCount = 1000;
        if (limit > readCount) {
            readCount = limit;
        }
        List<Row> allRows = new ArrayList<>(realLimit);
        Set<String> allPIds = new HashSet<>(realLimit);
        // Bounded by this batch's own row count.
        int rowCount = cachedDataSet.getRowCount();
        while (allRows.size() < realLimit && startIndex < rowCount) {
            List<Row> list = cachedDataSet.getList(startIndex, readCount);//每次取readCount行
            for (Row row : list) {
                // Rows before the first child of parentId are skipped.
                if (allRows.size() == 0 && !StringUtils.equals(parentId, row.getString("pid"))) {
                    continue;
                }
                if (StringUtils.equals(parentId, row.getString("pid"))) { //一直找到最后一行，如果同级，则再次停止（允许一批数据中有pid相同）
                    allRows.add(row);
                } else { //pid跟之前不一样了
                    // A pid that is a group row seen since collection began marks a deeper
                    // descendant, which is skipped; any other pid ends the subtree.
                    if (allPIds.contains(row.getString("pid"))) { //属于上级节点id，则需继续代收
                    } else { //pid是另一棵树节点的下级，则可以停止查询了
                        return allRows;
                    }
                }
                // Only group rows can have children, so only their rowids are tracked.
                if (row.getBoolean("isgroupnode")){
                    allPIds.add(row.getString("rowid")); //添加每一组pid
                }
            }
            startIndex +=readCount;
        }
        return allRows;
    }

    /**
     * 清理数据
     */
    @Override
    public void close() {
        // Root counts are dropped after the superclass cleanup, so the root-paging lookups then
        // find no batch and return -1.
        super.close();
        this.getBatchLoadInfo().getBatchIndex2RootRowCount().clear();
    }

    @Override
    protected boolean isAddNextBatch(String parentId, int currentCount, int limit, int currBatchIndex){
        if (StringUtils.isBlank(parentId)) {
            return super.isAddNextBatch(parentId, currentCount, limit, currBatchIndex);
        }
        // parentId=0时，当前批次已取数<limit，则加载下一批；
        // parentId不为0时，当前批次未取到数据则加载下一批。
        if (currBatchIndex + 1 < batchQueryInfo.getBatchCount()) {
            if(StringUtils.equals(parentId, "0") && currentCount < limit){ // 根节点再取一批
                return true;
            }
            if (!StringUtils.equals(parentId, "0") && currentCount == 0) {//子节点未取到数据时向后找下一批
                return true;
            }
        }
        // The last batch also ends here, since there is no next batch to add.
        return false;
    }

}
