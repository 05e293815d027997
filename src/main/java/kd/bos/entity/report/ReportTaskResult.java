/*
 * Wraps a report query result that lives in the Algo data-set cache, holding only its cache id,
 * row count, column layout and summary values, and serving pages of rows from it on demand. A
 * second cached result from a follow-up filter can be attached with setFilter2ndResult. While that
 * id is non-blank and the global ReportResultReadOption allows it, the row count, result id,
 * summary map and page reads all switch to that second set. Pages come either as a plain slice or,
 * for tree expansion, as the children of one parent row found by scanning the pid and rowid
 * columns. coverCacheResult and close release cached sets this object no longer needs.
 */
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 报表列表Task结果
 * 结果集使用CachedDataSet缓存。
 */
@SdkPublic
public class ReportTaskResult implements Serializable {
    private static final Log log = LogFactory.getLog(ReportTaskResult.class);
    private static final long serialVersionUID = 2456597746141314702L;
    /**
     * Span type shared by every trace span this class opens.
     */
    private static final String SPAN_TYPE = "ReportList";

    /**
     * Key of the first-pass result in the Algo cache; getDataSet looks the set up by this key on
     * every call.
     */
    private String resultId;//CachedDataSet.id
    /**
     * Fixed at construction from the cached data set, and not recomputed afterwards.
     */
    private int rowCount;
    private List<AbstractReportColumn> reportColumns; //报表列配置
    //二次查询
    private String filter2ndResultId;//二次查询CachedDataSet.id，空代表无二次查询
    /**
     * Only reported while the second-pass set is in use; it is set together with its id in
     * setFilter2ndResult.
     */
    private int filter2ndRowCount;
    private Map<String, Object> filter2ndSummaryValueMap; //合计字段

    /**
     * Starts empty so addSummaryTitleField works without a prior setter call;
     * setSummaryTitleFields replaces the list, and later adds go into the list passed in.
     */
    private List<String> summaryTitleFields = new ArrayList<>();


    /**
     * First-pass totals, returned by getSummaryValueMap unless the second-pass set is active.
     */
    private Map<String, Object> summaryValueMap; //合计字段

    /**
     * Resource project name used when loading localized messages through ResManager.
     */
    private static final String BOS_ENTITY_CORE = "bos-entity-core";

    @SdkInternal
    public ReportTaskResult(String resultId, List<AbstractReportColumn> reportColumns) {
        // The cached set must already exist under resultId, since the row count is read here; the
        // span closes with the try block even if the read throws.
        try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE, "ReportTaskResult.<init>", EntityTraceHint.getHintDisLinkAPM())) {
            this.resultId = resultId;
            this.reportColumns = reportColumns;
            this.rowCount = getDataSet().getRowCount();
            span.addLocaleTag("resultId",resultId);
            span.addLocaleTag("rowCount",rowCount);
            span.addLocaleTag("reportColumns",reportColumns);
        }
    }

    @SdkInternal
    public void addSummaryTitleField(String summaryTitleField) {
        this.summaryTitleFields.add(summaryTitleField);
    }

    @SdkInternal
    public List<String> getSummaryTitleFields() {
        return summaryTitleFields;
    }

    @SdkInternal
    public void setSummaryTitleFields(List<String> summaryTitleFields) {
        this.summaryTitleFields = summaryTitleFields;
    }

    /**
     * 获取列配置信息
     */
    public List<AbstractReportColumn> getReportColumns() {
        return reportColumns;
    }

    /**
     * 后台使用，前台不要使用，从ReportColumnGroup中拿到所有单列
     */
    public List<ReportColumn> getReportColumnList() {
        // A new list is built on each call, so callers may modify it without touching
        // reportColumns.
        List<ReportColumn> cols = new ArrayList<>();
        setReportColumns(reportColumns, cols);
        return cols;
    }

    /**
     * 递归
     */
    private void setReportColumns(List<AbstractReportColumn> acols, List<ReportColumn> cols) {
        // Works depth-first: leaves keep their order, groups contribute only their descendants,
        // and any other column subtype is skipped. Example: [A, Group(B, Group(C)), D] yields [A,
        // B, C, D].
        for (AbstractReportColumn acol : acols) {
            if (acol instanceof ReportColumn) {
                cols.add((ReportColumn) acol);
            } else if (acol instanceof ReportColumnGroup) {
                setReportColumns(((ReportColumnGroup) acol).getChildren(), cols);//递归
            }
        }
    }

    @SdkInternal
    public Map<String, Object> getSummaryValueMap() {
        //如果使用了二次过滤，以filter2ndSummaryValueMap为准
        if (StringUtils.isNotBlank(filter2ndResultId) && ReportResultReadOption.isRead2ndFilterData()) {
            return filter2ndSummaryValueMap;
        } else {
            return summaryValueMap;
        }
    }

    @SdkInternal
    public void setSummaryValueMap(Map<String, Object> summaryValueMap) {
        this.summaryValueMap = summaryValueMap;
    }

    /**
     * 取得一段行数据
     *
     * @param start 起始行
     * @param limit 取多少条
     */
    public ReportRowSet getData(int start, int limit) {
        return getData(start, limit, null);
    }

    /**
     * 取得一段行数据,用于树形展开
     *
     * @param start   起始行
     * @param parentId 展开行id Row row.getString("pid");
     * @param limit   取多少条
     */
    public ReportRowSet getData(int start, int limit, String parentId) {
        return getData(start, limit, parentId, null);
    }

    /**
     * 取得一段行数据,用于树形展开分页
     *
     * @param start   起始行
     * @param parentId 展开行id Row row.getString("pid");
     * @param limit   取多少条
     */
    public ReportRowSet getData(int start, int limit, String parentId, Integer currentSeq) {
        CachedDataSet dataSet = null;
        // Pages are read from whichever set getRowCount and getResultId currently describe, so
        // counts and rows stay consistent.
        if (isLoadFilter2ndResult()) {
            dataSet = getFilter2ndDataSet();
        } else {
            dataSet = getDataSet();
        }
        return getData(start, limit, parentId, currentSeq, dataSet);
    }


    private ReportRowSet getData(int start, int limit, String parentId, Integer currentSeq, CachedDataSet dataSet) {
        RowMeta rowMeta = dataSet.getRowMeta();
        List<Row> rowData = null;
        // With a limit of zero or less, no rows are read and the row set carries only the column
        // metadata, with null rows.
        if (limit > 0) {
            if (StringUtils.isBlank(parentId)) {
                rowData = dataSet.getList(start, limit); //不需要处理双击展开
            } else {
                // Without currentSeq this gathers the first start+limit children from the top of
                // the set, so start is applied afterwards by sublisting.
                List<Row> rows = this.getAllRowByParentId(start, limit, dataSet, parentId, currentSeq);
                // With currentSeq the scan already began at that absolute row, so the collected
                // rows are taken from their beginning.
                if(null!=currentSeq){
                    start = 0;
                }
                // Example: start 20 and limit 10 with 40 children found gives children 20 to 29;
                // 25 found gives 20 to 24; 15 found gives null rows.
                if (rows.size() < start) {
                    rowData = null;
                } else if (rows.size() > limit + start) {
                    rowData = new ArrayList<>(rows.subList(start, limit + start));
                } else {
                    rowData = new ArrayList<>(rows.subList(start, rows.size()));
                }
            }
        }
        return new ReportRowSet(rowMeta, rowData);
    }

    /**
     * 根据parentId取点击的dataSet数据行
     *
     * @param start     起始行
     * @param limit     多少行
     * @param dataSet   cache dataSet
     * @param parentId  childRowId
     * @param currentSeq 当前窗口分页开始标志位
     */
    private List<Row> getAllRowByParentId(int start, int limit, CachedDataSet dataSet, String parentId, Integer currentSeq) {
        // Without currentSeq the scan starts at row 0 and must gather start+limit children; with
        // it, the scan starts at row currentSeq and needs only limit.
        int startIndex = 0;
        int realLimit = limit;
        if (null != currentSeq) {
            startIndex = currentSeq;
        } else {
            realLimit = start + limit;
        }
        // Rows are fetched in chunks of at least 1000, or limit if larger. The size test runs only
        // between chunks, so more than realLimit rows can be returned.
        int readCount = 1000;
        if (limit > readCount) {
            readCount = limit;
        }
        List<Row> allRows = new ArrayList<>(limit);
        Set<String> allPIds = new HashSet<>(limit);
        // Bounded by getRowCount, which is the second-pass count when that set is active.
        while (allRows.size() < realLimit && startIndex < getRowCount()) {
            List<Row> list = dataSet.getList(startIndex, readCount);//每次取readCount行
            for (Row row : list) {
                // Rows before the first child of parentId are skipped.
                if (allRows.size() == 0 && !StringUtils.equals(parentId, row.getString("pid"))) {
                    continue;
                }
                if (StringUtils.equals(parentId, row.getString("pid"))) { //一直找到最后一行，如果同级，则再次停止（允许一批数据中有pid相同）
                    allRows.add(row);
                } else { //pid跟之前不一样了
                    // A row whose pid is a rowid seen since collection began is a deeper
                    // descendant and is passed over without being added; any other pid ends the
                    // subtree and the scan.
                    if (allPIds.contains(row.getString("pid"))) { //属于上级节点id，则需继续代收
                    } else { //pid是另一棵树节点的下级，则可以停止查询了
                        return allRows;
                    }
                }
                // Every row from the first child on records its rowid, so descendants at any depth
                // are recognised.
                allPIds.add(row.getString("rowid")); //添加每一行的rowid
            }
            startIndex +=readCount;
        }
        return allRows;
    }

    /**
     * 根据配置取得正确的总行数
     */
    public int getRowCount() {
        // Both branches tag the returned value on the span before returning it.
        try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE, "ReportTaskResult.getRowCount", EntityTraceHint.getHintDisLinkAPM())) {
            boolean isFilter2ndResult = this.isLoadFilter2ndResult();
            span.addLocaleTag("isLoadFilter2ndResult", isFilter2ndResult);
            if (isFilter2ndResult) {
                span.addLocaleTag("rowCount", filter2ndRowCount);
                return filter2ndRowCount;
            } else {
                span.addLocaleTag("rowCount", rowCount);
                return rowCount;
            }
        }
    }

    /**
     * 该方法更精确的翻译了 总条数 的意思，区别于展示的总条数
     */
    @SdkInternal
    public int getTotalCount() {
        return getRowCount();
    }

    /**
     * 获取CachedDataSet的ID，可用于使用缓存
     */
    @SdkInternal
    public String getResultId() {
        // Callers that use this id for cache access get the second-pass set while it is active;
        // getBeforeFilterResultId always returns the first-pass id.
        if (this.isLoadFilter2ndResult()) {
            return this.filter2ndResultId;
        } else {
            return this.resultId;
        }
    }

    /**
     * 返回计算之后的CachedDataSet
     */
    private CachedDataSet getDataSet() {
        try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE, "ReportTaskResult.getDataSet", EntityTraceHint.getHintDisLinkAPM())) {
            span.addTag("resultId", resultId);
            // Nothing is held locally, so each call looks the set up again by id.
            return Algo.getCacheDataSet(this.resultId);
        }
    }

    /**
     * 是否读二次查询结果集
     */
    protected boolean isLoadFilter2ndResult() {
        try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE, "ReportTaskResult.isLoadFilter2ndResult", EntityTraceHint.getHintDisLinkAPM())) {
            // Both conditions are required: a blank id means there is no second pass, and the read
            // option can switch back to the first-pass set without discarding the second.
            boolean loadFilter2ndResult = StringUtils.isNotBlank(this.filter2ndResultId) && ReportResultReadOption.isRead2ndFilterData();
            span.addLocaleTag("loadFilter2ndResult",loadFilter2ndResult);
            return loadFilter2ndResult;
        }
    }

    /**
     * 返回二次查询结果集中的CacheDataSetId
     */
    @SdkInternal
    public String getFilter2ndResultId() {
        return this.filter2ndResultId;
    }


    /**
     * 返回二次查询之前的结果集中的CacheDataSetId
     */
    @SdkInternal
    public String getBeforeFilterResultId() {
        return this.resultId;
    }

    /**
     * 返回二次查询结果集
     */
    private CachedDataSet getFilter2ndDataSet() {
        try {
            try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE, "ReportTaskResult.getFilter2ndDataSet", EntityTraceHint.getHintDisLinkAPM())) {
                span.addTag("filter2ndResultId", filter2ndResultId);
                return Algo.getCacheDataSet(this.filter2ndResultId);
            }
        } catch (AlgoException e) {
            String message = e.getMessage();
            log.error("报表二次查询/过滤报错", e);
            if (message.startsWith("Cache dataset not found or timed out: ")) {
                message = ResManager.loadKDString("界面访问超时，请重新查询或刷新。", "ReportTaskResult_0", BOS_ENTITY_CORE);
            }
            throw new KDBizException(message);
        }
    }


    /**
     * 设置二次查询CachedDataSetId及相关信息
     *
     * @param dataSetCacheId 二次查询结果集id
     * @param rowCount 二次查询行数
     * @param summaryValueMap 二次查询合计字段
     */
    @SdkInternal
    public void setFilter2ndResult(String dataSetCacheId, int rowCount, Map<String, Object> summaryValueMap) {
        try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE, "ReportTaskResult.setFilter2ndResult", EntityTraceHint.getHintDisLinkAPM())) {
            span.addLocaleTag("dataSetCacheId", dataSetCacheId);
            span.addLocaleTag("rowCount", rowCount);
            span.addLocaleTag("summaryValueMap", summaryValueMap);
            // The previous second-pass set is removed from the cache before its id is overwritten,
            // so repeated filtering does not keep earlier sets; the first-pass set is kept.
            if (StringUtils.isNotBlank(filter2ndResultId)) {
                Algo.removeCacheDataSet(filter2ndResultId); //释放原有二次查询结果集。
                span.addLocaleTag("release.old.filter2ndResultId", filter2ndResultId);
            }
            this.filter2ndResultId = dataSetCacheId;
            this.filter2ndRowCount = rowCount;
            this.filter2ndSummaryValueMap = summaryValueMap;

        }
    }

    /**
     * 结果覆盖，也就是用新的结果，覆盖老的，并把老的删除
     *
     * @param oldCacheResult 老的结果
     */
    @SdkInternal
    public void coverCacheResult(ReportTaskResult oldCacheResult) {
        try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE, "ReportTaskResult.coverCacheResult", EntityTraceHint.getHintDisLinkAPM())) {
            // Called on the new result with the result it replaces. A set is removed only when the
            // old id is non-blank and differs from this object's id, so a set shared by both stays
            // cached. Example: old ids (A, F1) and new ids (A, F2) remove only F1.
            if (StringUtils.isNotBlank(oldCacheResult.resultId) //不空且不同时，释放原始结果集
                    && !StringUtils.equals(oldCacheResult.resultId, this.resultId)) {
                Algo.removeCacheDataSet(oldCacheResult.resultId);
                span.addLocaleTag("release.old.resultId", oldCacheResult.resultId);
            }
            if (StringUtils.isNotBlank(oldCacheResult.filter2ndResultId) //不空且不同时，释放二次结果集
                    && !StringUtils.equals(oldCacheResult.filter2ndResultId, this.filter2ndResultId)) {
                Algo.removeCacheDataSet(oldCacheResult.filter2ndResultId);
                span.addLocaleTag("release.old.filter2ndResultId", oldCacheResult.filter2ndResultId);
            }
            span.addLocaleTag("cover.new.resultId", this.resultId);
            span.addLocaleTag("cover.new.filter2ndResultId", this.filter2ndResultId);
        }
    }

    /**
     * 清理数据
     */
    @SdkInternal
    public void close() {
        try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE, "ReportTaskResult.close", EntityTraceHint.getHintDisLinkAPM())) {
            span.addLocaleTag("resultId",this.resultId);
            span.addLocaleTag("filter2ndResultId",this.filter2ndResultId);
            // The second-pass set is released first; the ids themselves are left unchanged.
            if (StringUtils.isNotBlank(this.filter2ndResultId)) { //释放二次查询结果集。
                Algo.removeCacheDataSet(this.filter2ndResultId);
            }
            if (StringUtils.isNotBlank(this.resultId)) { //释放原有查询结果集。
                Algo.removeCacheDataSet(this.resultId);
            }
        }
    }
}
