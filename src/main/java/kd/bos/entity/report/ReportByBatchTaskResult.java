/*
 * Serves report rows that were queried in numbered batches, each batch cached as its own dataset.
 * batchInfo keeps a row count and a cached dataset id for each batch index, plus the indexes of
 * empty batches. Every positional lookup turns an absolute row position into a batch and an
 * in-batch offset by summing those counts. Callers ask needFetchMore which batch is still missing,
 * pass each newly queried batch to addBatchData (which may release a distant batch when too many
 * rows are cached), and then read a page with getData; close releases every batch still cached.
 */
package kd.bos.entity.report;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 分批次加载数据。<br>
  */
@SdkPublic
public class ReportByBatchTaskResult extends ReportTaskResult implements Serializable {

    private static final long serialVersionUID = -2719068354847018416L;
    private final static String SPAN_TYPE = "ReportByBatchTaskResult";

    /**
     * Supplies the total batch count, the overall row count of the query and the cap on rows kept
     * cached.
     */
    protected ReportBatchQueryInfo batchQueryInfo;

    private String pageId;
    @JsonIgnore
    private transient IReportCache reportCache;

    /**
     * Mutable bookkeeping shared by every method here; getBatchLoadInfo hands out this same
     * instance, so changes made through it are seen here.
     */
    private ReportBatchLoadInfo batchInfo;

    @SdkInternal
    public ReportByBatchTaskResult(String pageId, String firstBatchDataSetCacheId, List<AbstractReportColumn> reportColumns, ReportBatchQueryInfo batchQueryInfo, ReportBatchLoadInfo batchInfo) {
        super(firstBatchDataSetCacheId, reportColumns);
        try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE, "<init>", EntityTraceHint.getHintDisLinkAPM())){
            this.pageId = pageId;
            this.batchQueryInfo = batchQueryInfo;
            this.batchInfo = batchInfo;
            // Batch 0 is the result passed to the superclass, so it is registered up front with
            // the base row count; the super call avoids the overridden getRowCount, which reads
            // batchInfo instead.
            batchInfo.setBatchCount(batchQueryInfo.getBatchCount());
            batchInfo.getBatchIndex2RowCounts().put(0, super.getRowCount());
            batchInfo.getBatchIndex2CachedDataSetIds().put(0, firstBatchDataSetCacheId);
            span.addLocaleTag("batchQueryInfo", batchQueryInfo);
        } 
    }

    @SdkInternal
    public ReportByBatchTaskResult(String pageId, String firstBatchDataSetCacheId, List<AbstractReportColumn> reportColumns, ReportBatchQueryInfo batchQueryInfo) {
        super(firstBatchDataSetCacheId, reportColumns);
        try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE, "<init>", EntityTraceHint.getHintDisLinkAPM())){
            this.pageId = pageId;
            this.batchQueryInfo = batchQueryInfo;
            // Same registration of batch 0 as the other constructor, but on fresh, empty
            // bookkeeping.
            batchInfo = new ReportBatchLoadInfo();
            batchInfo.setBatchCount(batchQueryInfo.getBatchCount());
            batchInfo.getBatchIndex2RowCounts().put(0, super.getRowCount());
            batchInfo.getBatchIndex2CachedDataSetIds().put(0, firstBatchDataSetCacheId);
            span.addLocaleTag("batchQueryInfo", batchQueryInfo);
        } 
    }

    @SdkInternal
    @Override
    public ReportRowSet getData(int start, int limit, String parentId) {
        return getData(start, limit, parentId, null);
    }

    @SdkInternal
    @Override
    public ReportRowSet getData(int start, int limit, String parentId, Integer currentSeq) {
        // When the second-filter result is active, paging is left to the base class and the
        // batches are bypassed.
        if (isLoadFilter2ndResult()) {
            return super.getData(start, limit, parentId, currentSeq);
        }
        try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE, "getData", EntityTraceHint.getHintDisLinkAPM())){
            
            int batchIndex = parseBatchIndex(start, limit, parentId, currentSeq);
            String cachedDataSetId = batchInfo.getBatchIndex2CachedDataSetIds().get(batchIndex);
            // A blank id means the batch holding start was never added or has been released, and
            // null is returned rather than an empty set, so needFetchMore and addBatchData have to
            // run first.
            if (StringUtils.isBlank(cachedDataSetId)) {
                return null;
            }
            CachedDataSet theBatchDataSet = Algo.getCacheDataSet(cachedDataSetId);
            RowMeta rowMeta = theBatchDataSet.getRowMeta();
            List<Row> rowData = new ArrayList<>(10);
            if (limit > 0) { // limit 不大于 0 时不加载数据
                // Example: with counts {0:100, 1:100} and start 150, batch 1 is chosen and reading
                // begins at its row 50.
                int startIndexOfBatch = parseStartIndex(start, limit, parentId, currentSeq);
    
                if (theBatchDataSet.getRowCount() > 0) {
                    List<Row> allRowByParentId = getAllRowByParentId(startIndexOfBatch, limit, theBatchDataSet, parentId,
                            currentSeq);
                    // For child rows of a non-root parent without a sequence, the offset shrinks
                    // by the rows already taken so the next batch continues the same scan;
                    // otherwise each following batch is read from its first row.
                    if (currentSeq == null
                            && StringUtils.isNotBlank(parentId)
                            && !StringUtils.equals(parentId, "0")) {
                        startIndexOfBatch = startIndexOfBatch - allRowByParentId.size();
                    } else {
                        startIndexOfBatch = 0;
                    }
                    rowData.addAll(allRowByParentId);
                }  
                int currBatchIndex = batchIndex;
                // Pulls from following batches, asking each only for the rows still missing, until
                // limit is reached or the last batch has been tried; a batch with no cached id
                // yields null and is skipped.
                while (isAddNextBatch(parentId, rowData.size(), limit, currBatchIndex)) {
                    List<Row> nextBatchRowDatas = getNextBatchRowDatas(startIndexOfBatch, ++currBatchIndex, limit - rowData.size(), parentId);
                    if (nextBatchRowDatas == null || nextBatchRowDatas.size() == 0) {
                        continue;
                    }
                    rowData.addAll(nextBatchRowDatas);
                    if (currentSeq == null
                            && StringUtils.isNotBlank(parentId)
                            && !StringUtils.equals(parentId, "0")) {
                        startIndexOfBatch = startIndexOfBatch - nextBatchRowDatas.size();
                    } else {
                        startIndexOfBatch = 0;
                    }
                }
                
            }
            
            return new ReportRowSet(rowMeta, rowData);
        } 
    }

    /**
     * Returns null rather than an empty list when the batch has no cached id, which lets the
     * caller skip it.
     */
    private List<Row> getNextBatchRowDatas(int start, int batchIndex, int limit, String parentId) {
        String cachedDataSetId = batchInfo.getBatchIndex2CachedDataSetIds().get(batchIndex);
        if (cachedDataSetId == null) {
            return null;
        }
        CachedDataSet cacheDataSet = Algo.getCacheDataSet(cachedDataSetId);
        return getAllRowByParentId(start, limit, cacheDataSet, parentId, null);
    }

    /**
     * Finds the batch holding row start from the cumulative counts and returns that batch's cached
     * dataset.
     */
    protected CachedDataSet getDataSetExceptFirstBatch(int start, int limit) {
        int batchIndex = parseBatchIndex(start, limit, null, null);
        String cachedDatasetId = batchInfo.getBatchIndex2CachedDataSetIds().get(batchIndex);
        return Algo.getCacheDataSet(cachedDatasetId);
    }

    /**
     * Returns 0 when the page is fully cached, a positive batch index when a counted batch
     * covering the page has no cached dataset, and otherwise the next batch after the highest one
     * seen, or -1 once every batch has been seen.
     */
    @SdkInternal
    public int needFetchMore(int start, int limit, String parentId, Integer currentSeq) {
        Tuple<Boolean, List<Integer>> enoughLoaded = enoughLoaded(start, limit, parentId, currentSeq);
        if (enoughLoaded.item1) {
            return 0;
        }else{
            // Batch 0 and the -1 marker are not returned here; both fall through to the next-batch
            // search below.
            if(enoughLoaded.item2.size() > 0 && enoughLoaded.item2.get(0) > 0) {
                return enoughLoaded.item2.get(0);
            }
        }
        int maxBatchIndex = 0;
        int loadMaxBatchIndex = 0;
        for (Iterator<Integer> batchIdxs = batchInfo.getBatchIndex2RowCounts().keySet().iterator(); batchIdxs.hasNext();) {
            Integer batchIdx = batchIdxs.next();
            loadMaxBatchIndex = Math.max(loadMaxBatchIndex, batchIdx);
        }
        // Empty batches have no row-count entry, so they are folded into the highest index
        // separately; without this the same empty batch would be requested again.
        maxBatchIndex = loadMaxBatchIndex;
        ArrayList<Integer> noDataBatchIdxs  = batchInfo.getNoDataBatchIndexs();
        if (noDataBatchIdxs.size() > 0) {
            for (Integer noDataBatchIdx : noDataBatchIdxs) {
                maxBatchIndex = Math.max(maxBatchIndex, noDataBatchIdx);
            }
        }
        
        int batchIdx = maxBatchIndex + 1;
        if (batchIdx > batchInfo.getBatchCount() - 1) {
            // Once every batch was seen, the highest counted batch is queried again if its
            // dataset was released. Example: batchCount 5, counts for batches 0 to 2, batches 3
            // and 4 recorded empty, and batch 2's dataset released: maxBatchIndex is 4, batchIdx
            // is 5, and batch 2 is returned instead of -1.
            if (batchIdx == batchInfo.getBatchCount() //最后一批
                    && !batchInfo.getBatchIndex2CachedDataSetIds().containsKey(loadMaxBatchIndex)) { //结果集已被清理
                return loadMaxBatchIndex;
            }
            return -1;
        }
        
        return batchIdx;
    }
    
    @SdkInternal
    public int needFetchMore(int start, int limit) {
        return needFetchMore(start, limit, null, null);
    }

    
    /**
     * 判断覆盖 start 到 start + limit 的批次是否都已加载并缓存。
     * 返回 true 及所涉批次；或返回 false 及尚需加载的批次（无法确定时为 -1）。
     */
    protected Tuple<Boolean, List<Integer>> enoughLoaded(int start, int limit, String parentId, Integer currentSeq) {
        // A negative batch index means start lies beyond all counted rows.
        int batchIndex = parseBatchIndex(start, limit, parentId, currentSeq);
        ArrayList<Integer> batchIndexs = new ArrayList<>(10);
        if (batchIndex < 0) {
            batchIndexs.add(-1);
            return new Tuple<>(false, batchIndexs);
        }
        int rowCount = 0;
        boolean enough = false;
        
        // The running sum walks the row-count map in its iteration order, treating each entry as
        // the next contiguous batch; every batch from the one reaching start to the one passing
        // start + limit is collected.
        for (Map.Entry<Integer, Integer> entry : batchInfo.getBatchIndex2RowCounts().entrySet()) {
            Integer k = entry.getKey();
            Integer v = entry.getValue();
            rowCount += v;
            if (rowCount >= start) {
                batchIndexs.add(k);
            }
            // Strictly greater, so a page ending exactly at the last counted row is not yet
            // enough. Example: counts {0:100, 1:100}, start 150, limit 50: sums 100 then 200,
            // batch 1 is collected, 200 > 200 fails, so false with -1 is returned.
            if (rowCount > start + limit) {
                enough = true;
                break;
            }
        }
        if (!enough || batchIndexs.size() == 0) {
            batchIndexs.clear();
            batchIndexs.add(-1);
            return new Tuple<>(false, batchIndexs);
        }
        
        // Batches that have a count but no cached id were released earlier and must be queried
        // again.
        ArrayList<Integer> needLoadBatchIndexs = new ArrayList<>(10);
        for (Integer index : batchIndexs) {
            if (!batchInfo.getBatchIndex2CachedDataSetIds().containsKey(index)) {
                needLoadBatchIndexs.add(index);
            }
        }
        
        if (needLoadBatchIndexs.size() > 0) {
            return new Tuple<>(false, needLoadBatchIndexs);
        }
        return new Tuple<>(true, batchIndexs);
    }
    
    
    /**
     * 添加批次数据（行数及缓存ID），
     * 当当前加载的数据满足分页要求且超过最大缓存行数时，会释放一个已经加载的缓存
     */
    @SdkInternal
    public Tuple<Integer, Boolean> addBatchData(int start, int limit, int batchIndex, String parentId, Integer currentSeq,
            ReportBatchQueryResult result) {
        
        // The trace span closes right after tagging; the work below runs outside it.
        try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE, "addBatchData", EntityTraceHint.getHintDisLinkAPM())){
            span.addLocaleTag("start", start);
            span.addLocaleTag("limit", limit);
            span.addLocaleTag("batchIndex", batchIndex);
            span.addLocaleTag("cacheId", result.getCacheId());
            span.addLocaleTag("parentId", parentId);
        }
            
        // A blank cache id marks the batch as empty, and the returned true tells the caller to
        // keep fetching.
        if (StringUtils.isBlank(result.getCacheId())) {
            batchInfo.getNoDataBatchIndexs().add(batchIndex);
            return new Tuple<>(0, true);
        }
        CachedDataSet cachedDataSet = Algo.getCacheDataSet(result.getCacheId());
        if (cachedDataSet == null || cachedDataSet.getRowCount() == 0) {
            batchInfo.getNoDataBatchIndexs().add(batchIndex);
            return new Tuple<>(0, true);
        }
        // Count and id are stored after the empty check, so an empty batch gets an entry in
        // neither map, as needFetchMore expects.
        int rowCount = cachedDataSet.getRowCount();
        batchInfo.getBatchIndex2RowCounts().put(batchIndex, rowCount);
        batchInfo.getBatchIndex2CachedDataSetIds().put(batchIndex, result.getCacheId());
        // Returns the batch's row count and whether more batches are still needed; release is only
        // tried once the page is covered.
        Tuple<Boolean, List<Integer>> enoughLoaded = this.enoughLoaded(start, limit, parentId, currentSeq);
        if (!enoughLoaded.item1) {
            return new Tuple<>(rowCount, true);
        }
        // Release candidates exclude batch 0, the batch holding start, the batch just added and
        // every batch covering the requested page; max and min collect the highest and lowest
        // remaining indexes.
        if (this.getRowCount() > batchQueryInfo.getMaxRowCountCached()) {
            Integer max = -1;
            Integer min = -1;
            Iterator<Integer> batchIdxs = batchInfo.getBatchIndex2CachedDataSetIds().keySet().iterator();
            int batchIndex2Load = parseBatchIndex(start, limit, parentId, currentSeq);
            while (batchIdxs.hasNext()) {
                Integer cachedBatchIndex = batchIdxs.next();
                
                if (cachedBatchIndex == 0) { // 首批，不释放
                    continue;
                }

                if (cachedBatchIndex == batchIndex2Load || cachedBatchIndex == batchIndex) {
                    continue; //当前查询的批次不释放
                }
                
                if (enoughLoaded.item2.contains(cachedBatchIndex)) {
                    continue; //包含在当前查询的批次中。
                }

                max = Math.max(max, cachedBatchIndex);
                min = min == -1 ? cachedBatchIndex : Math.min(min, cachedBatchIndex);
            }
            Integer toReleaseBatchIndex = 0;
            if (max != -1 || min != -1) {  
                if (max == -1) {
                    toReleaseBatchIndex = min;
                } else if(min == -1) {
                    toReleaseBatchIndex = max;
                }else {
                    // Releases whichever end lies farther from the batch holding start, the lower
                    // one on a tie. Example: cached 0, 1, 2, 3, 6 with batch 3 read and covering
                    // the page: candidates 1, 2, 6; |6-3| = 3 > |3-1| = 2, so batch 6 goes.
                    if (Math.abs(max - batchIndex2Load) > Math.abs(batchIndex2Load - min)) {
                        toReleaseBatchIndex = max;
                    } else {
                        toReleaseBatchIndex = min;
                    }  
                }
                
                if (toReleaseBatchIndex == batchIndex || toReleaseBatchIndex == batchIndex2Load) {
                    toReleaseBatchIndex = 0;// 不释放
                }
                // Index 0 doubles as "release nothing", and at most one batch is released per
                // call. Only the dataset and its id are dropped; the row count stays, so positions
                // still map to that batch and enoughLoaded reports it for reloading.
                if (toReleaseBatchIndex != 0) {
                    String cached2Release = batchInfo.getBatchIndex2CachedDataSetIds().get(toReleaseBatchIndex);
                    CachedDataSet cacheDataSet = Algo.getCacheDataSet(cached2Release);
                    if (cacheDataSet != null) {
                        cacheDataSet.close();
                    }
                    batchInfo.getBatchIndex2CachedDataSetIds().remove(toReleaseBatchIndex);
                }
            }  
        }
        return new Tuple<>(rowCount, false);

    }
    
    /**
     * 按缓存ID添加批次数据，不区分父节点和序号
     */
    @SdkInternal
    public Tuple<Integer, Boolean> addBatchData(int start, int limit, int batchIndex, String cacheId) {
        return addBatchData(start, limit, batchIndex, null, null, new ReportBatchQueryResult(cacheId));
    }
    
    /**
     * Returns the first batch whose cumulative row count reaches start, or -1 if none does; limit,
     * parentId and currentSeq are unused here. Example: counts {0:100, 1:100}: start 100 gives
     * batch 0, start 101 gives batch 1.
     */
    protected int parseBatchIndex(int start, int limit, String parentId, Integer currentSeq) {
        int rowCount = 0;
        for (Map.Entry<Integer, Integer> entry : batchInfo.getBatchIndex2RowCounts().entrySet()) {
            Integer k = entry.getKey();
            Integer v = entry.getValue();
            rowCount += v;
            if (rowCount >= start) {
                return k;
            }
        }
        return -1;
    }
    
    /**
     * Same walk as parseBatchIndex, but returns start minus the rows of all earlier batches.
     * Example: counts {0:100, 1:100} and start 150 gives 50; start 100 gives 100 in batch 0, one
     * past its last row.
     */
    protected int parseStartIndex(int start, int limit, String parentId, Integer currentSeq) {
        int rowCount = 0;
        for (Map.Entry<Integer, Integer> entry : batchInfo.getBatchIndex2RowCounts().entrySet()) {
            Integer k = entry.getKey();
            Integer v = entry.getValue();
            rowCount += v;
            if (rowCount >= start) {
                return start - (rowCount - v);
            }
        }
        return -1;
    }

    /**
     * True while fewer rows than limit have been gathered and a later batch index below batchCount
     * exists.
     */
    protected boolean isAddNextBatch(String parentId, int currentCount, int limit, int currBatchIndex) {
        return currentCount < limit 
                && currBatchIndex + 1 < batchInfo.getBatchCount();
    }

    /**
     * Reads limit rows from the batch-local offset; parentId and currentSeq do not affect this
     * implementation.
     */
    protected List<Row> getAllRowByParentId(int startIndexOfThisBatch, int limit, CachedDataSet cachedDataSet,
            String parentId, Integer currentSeq) {
        
        return cachedDataSet.getList(startIndexOfThisBatch, limit);
    }

    @Override
    public int getRowCount() {
        if (isLoadFilter2ndResult()) {
            return super.getRowCount();
        }
        // Reports only what batchInfo counts as loaded, not the full query size, which
        // getTotalCount gives.
        return batchInfo.getLoadedRowCount();
    }

    @SdkInternal
    @Override
    public int getTotalCount() {
        if (isLoadFilter2ndResult()) {
            return super.getRowCount();
        }
        // Total rows of the whole query as reported by batchBy, regardless of how many batches are
        // loaded.
        return batchQueryInfo.getBatchBy().getRowCount();
    }

    /**
     * Sums the row counts of entries up to batchIndex, stopping at the first higher key in
     * iteration order.
     */
    private int getRowCountAccumulate2Batch(int batchIndex) {
        int rowCount = 0;
        for (Map.Entry<Integer, Integer> entry : batchInfo.getBatchIndex2RowCounts().entrySet()) {
            Integer k = entry.getKey();
            Integer v = entry.getValue();
            if(k > batchIndex){
                break;
            }
            rowCount += v;
        }
        return rowCount;
    }

    @SdkInternal
    @Override
    public void close() {
        // An AlgoException from one removal is swallowed so the remaining datasets are still
        // removed; the maps are then cleared, so later getData calls return null.
        super.close();
        try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE, "close", EntityTraceHint.getHintDisLinkAPM())) {
            span.addLocaleTag("batchInfo", batchInfo);
            for (String cachedDataSetId : batchInfo.getBatchIndex2CachedDataSetIds().values()) {
                try {
                    Algo.removeCacheDataSet(cachedDataSetId);
                } catch (AlgoException e) {
                    //ignore
                }
            }
            batchInfo.getBatchIndex2CachedDataSetIds().clear();
            batchInfo.getBatchIndex2RowCounts().clear();
            batchInfo.getNoDataBatchIndexs().clear();
        }
    }
    
    public ReportBatchLoadInfo getBatchLoadInfo() {
        return batchInfo;
    }
    
}
