/*
 * Writes deduplicated search-field values for entry rows into a page cache table, and provides the
 * helpers that cache code uses to track entry rows. EntryQueryParser.parse turns an
 * EntryQueryParam into a filter formula and QFilter, up to three sort fields and an optional
 * search field. addSearchFilterForFilterList then formats each row's search value through that
 * parser and deduplicates it in a caller-owned set. It runs the resulting UPDATE statements in
 * batches of at most 5000 through SqlAndParams. The static helpers detect changed entry rows,
 * collapse deleted row indices into ranges, and decide whether an entry is paged. The instance
 * lazily caches whether the primary key is a string and the two serializer options, so one
 * instance serves one page and entity type.
 */
package kd.bos.entity.cache;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.IDataEntityBinder;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.property.entryfilter.EntryFilterItemInfo;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.entity.property.entryfilter.EntrySortItemInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;

/**
 * 页面缓存表
 *
 */
final class ModelDataTable {
    
    /**
     * Page id written into every UPDATE's fpageid condition, so updates only touch this page's
     * cached rows.
     */
    private String pageId;

    /**
     * Entity type that supplies the DB route key, the primary key type and the name used in trace
     * tags.
     */
    private MainEntityType dt;
    
    /**
     * Lazily filled by isStrPK; null means not yet computed.
     */
    private Boolean pkIsStr;
    
    private DataEntitySerializerOption rootOption;
    
    private DataEntitySerializerOption entryOption;
    
    /**
     * 检索字段更新
     * @param searchFiedsValSet 检索值去重
     */
    public void addSearchFilterForFilterList(Set<String> searchFiedsValSet,
                                                           EntryProp prop,
                                                           EntryQueryParser parser,
                                                           DynamicObject[] filterEntryRows) {
        // The span is closed by try-with-resources even if a batch throws, so trace data is always
        // finished.
        try (EntityTraceSpan span = EntityTracer.create("TableCache", "addSearchFilterForFilterList")) {
            String updateSql = String.format("UPDATE %s  SET fsearchfield = ?  WHERE fpageid = ? and fentrykey = ? and fentryid = ? ", getTableName());
            // sqlList holds one SqlAndParams per chunk of at most 5000 parameter rows.
            List<SqlAndParams> sqlList = new ArrayList<>(10);
            List<Object[]> updateParams = new ArrayList<>(5000);

            // The page and entry-key parameters are identical for every row, so one instance of
            // each is shared by all parameter arrays.
            SqlParameter pageParm = new SqlParameter("fpageid", Types.VARCHAR, pageId);
            SqlParameter entrykeyParm = new SqlParameter("fentrykey", Types.VARCHAR, prop.getName());
            for (DynamicObject entryRow : filterEntryRows) {
                SqlParameter[] params = new SqlParameter[4];
                // Precondition: parser.parse() must have run with a search field configured;
                // otherwise searchField is null and the next line fails.
                TCacheSortField sortField = parser.searchField;
                // A null formatted value becomes the empty string, which removeRepeatVal then
                // rejects, so rows without a value are never written.
                String val = sortField.formatValue(entryRow) == null ? "" : String.valueOf(sortField.formatValue(entryRow));

                // The set is shared with the caller and persists across calls, so a value already
                // written earlier (or earlier in this loop) is skipped rather than updated twice.
                if(removeRepeatVal(searchFiedsValSet, val)) {continue;}
                // The size counts the value just added. After 5000 distinct values the 5001st
                // pushes the size to 5001, and the loop stops without writing it; that value still
                // stays in the set.
                if (!isExceedMaxSearchRows(searchFiedsValSet.size())) {
                    params[0] = new SqlParameter(sortField.getAlias(), Types.NVARCHAR, val);
                    params[1] = pageParm;
                    params[2] = entrykeyParm;
                    // The SQL type of fentryid follows the entity's primary key: VARCHAR for a
                    // VarcharProp key, BIGINT otherwise.
                    params[3] = new SqlParameter("fentryid", isStrPK() ? Types.VARCHAR : Types.BIGINT, entryRow.getPkValue());
                    updateParams.add(params);
                    // Each full chunk is handed off and replaced by a fresh list, so the chunk
                    // already queued is not modified further.
                    if (updateParams.size() >= 5000) {
                        sqlList.add(new SqlAndParams(updateSql, updateParams, true));
                        updateParams = new ArrayList<>(5000);
                    }
                }else{
                    break;
                }
            }
            // Flushes the last partial chunk; when no row qualified, sqlList stays empty and
            // nothing is executed.
            if (!updateParams.isEmpty()) {
                sqlList.add(new SqlAndParams(updateSql, updateParams, true));
            }
            DBRoute dbRoute = new DBRoute(dt.getDBRouteKey());
            for (SqlAndParams sql : sqlList) {
                // Each batch is executed under its own TX.notSupported handle, which is closed as
                // soon as that batch finishes.
                try (TXHandle h = TX.notSupported()) {
                    sql.execute(dbRoute);
                }
            }
            // Tags are added only for realtime spans; one batchsize tag per executed chunk records
            // its row count.
            if (span.isRealtime()) {
                span.addLocaleTag("dt.name", dt.getName() + "." + prop.getName());
                span.addLocaleTag("filter", parser.getFormula());
                span.addLocaleTag("orderby", parser.getOrderByDbTable());
                span.addLocaleTag("scan.rows", filterEntryRows.length);
                for (int i = 0; i < sqlList.size(); i++) {
                    span.addLocaleTag("batchsize" + i, sqlList.get(i).batchExecuteParams.size());
                }
            }

        }
    }

    /**
     * The limit is strict: a count of exactly 5000 is still allowed.
     */
    protected boolean isExceedMaxSearchRows(int searchRows) {
        //检索值去重后长度超过5000就进行去重后trunc
        if(searchRows> 5000)
            return true;
        return  false;
    }

    /**
     * Returns true (skip) for an empty value or one already present; otherwise Set.add has just
     * recorded the value and false is returned.
     */
    private boolean removeRepeatVal(Set<String> searchFiedsVal,String val) {
        if(!StringUtils.isEmpty(val) && searchFiedsVal.add(val)){
            return false;
        }else
            return true;
    }
    
    /**
     * Returns the existing key when it is non-empty. When it is empty and pkProp is null, the
     * row's instance id stands in, converted to a String for string keys, and nothing is written
     * back. When pkProp is present, a new string or global long id is generated and stored on the
     * entity, so later calls return that same id.
     */
    private Object getPKValue(DynamicObject dataEntity, IDataEntityProperty pkProp, boolean pkIsStr) {
        Object pkValue = dataEntity.getPkValue();
        if (isEmptyPK(pkValue)) {
            if (pkProp == null) {
                if (pkIsStr) {
                    return String.valueOf(dataEntity.getDataEntityState().getInstanceId());
                } else {
                    return dataEntity.getDataEntityState().getInstanceId();
                }
            }
            pkValue = (pkIsStr ? DB.genStringId("") : DB.genGlobalLongId());
            pkProp.setValue(dataEntity, pkValue);
        }
        return pkValue;
    }
    
    /**
     * A numeric key of 0 prints as "0" and counts as empty, as do null and blank strings.
     */
    private boolean isEmptyPK(Object pkValue) {
        if (pkValue == null)
            return true;
        String str = pkValue.toString();
        return (StringUtils.isBlank(str) || "0".equals(str));
    }
    
    /**
     * 判断子体行是否有变化，子体分录的行内属性有变化，或者明细行有删除、明细行有变化
     * @param rowDataEntity 分录行对象
     * @param seqProp seq属性
     * @return 如果有存在变化返回true，否则返回false
     */
    protected static boolean isEntryRowChanged(DynamicObject rowDataEntity, IDataEntityProperty seqProp) {
        // 当前行属性是否有变化了
        if (rowDataEntity.getLastDirty().length() > 0) {
            // With no seq property, any dirty bit counts as a change; the recursive calls for
            // nested rows rely on this.
            if (seqProp == null)
                return true;
            // 是否有变化的属性不只是seq的序号字段有变化。seq字段不算有变化
            BitSet set = rowDataEntity.getLastDirty();
            // Clears the seq bit so that a row whose only dirty property is its sequence number is
            // not reported as changed.
            set.set(seqProp.getOrdinal(), false);
            if (set.length() > 0) {
                return true;
            }
        }
        // 明细行是否有删除
        if ((rowDataEntity.getDataEntityState().getRemovedItems() != null && rowDataEntity.getDataEntityState().getRemovedItems())) {
            return true;
        }
        // 子体明细行是否有变化
        IDataEntityType entryType = rowDataEntity.getDataEntityType();
        // Only real entry collections are inspected; locale and multi-basedata collections are
        // skipped through isEntryProp.
        for (ICollectionProperty prop : entryType.getProperties().getCollectionProperties(false)) {
            if (!isEntryProp(prop))
                continue;
            DynamicObjectCollection cols = (DynamicObjectCollection)prop.getValueFast(rowDataEntity);
            for (DynamicObject row : cols) {
                // Recurses into each nested row with no seq property, so any dirty property,
                // deletion or deeper change in a sub-entry marks this row as changed.
                if (isEntryRowChanged(row, null))
                    return true;
            }
        }
        return false;
    }
    
    /**
     * Unboxes the list into an int array and delegates to the array overload.
     */
    protected static ArrayList<int[]> getRemoveItems(List<Integer> rowIndices) {
        int[] rows = new int[rowIndices.size()];
        for (int i = 0; i < rowIndices.size(); i++) {
            rows[i] = rowIndices.get(i).intValue();
        }
        return getRemoveItems(rows);
    }
    
    /**
     * 将删除的行号排序后合并为连续区间，每项为{起始行号, 行数}
     */
    protected static ArrayList<int[]> getRemoveItems(int[] rowIndices) {
        // Null or empty input yields an empty list, so the do-while below always has at least one
        // element.
        if (rowIndices == null || rowIndices.length == 0) {
            return new ArrayList<int[]>(0);
        }
        // Sorts a copy so that the caller's array keeps its order.
        int[] sortedrows = Arrays.copyOf(rowIndices, rowIndices.length);
        ArrayList<int[]> ret = new ArrayList<int[]>();
        Arrays.sort(sortedrows);
        int index = 0;
        // Example: input {5,3,4,9} sorts to {3,4,5,9}, giving {3,3} for rows 3 to 5, then {9,1}.
        do {
            int[] removeitem = new int[2];
            removeitem[0] = sortedrows[index];
            int count = 0, first;
            do {
                count++;
                first = sortedrows[index];
                index++;
            } while (index < sortedrows.length && sortedrows[index] <= first + 1);
            removeitem[1] = count;
            ret.add(removeitem);
        } while (index < sortedrows.length);
        return ret;
    }
    
    /**
     * 单据分录是否分页
     */
    static boolean isSplitPage(DynamicObject root, String entryKey) {
        // Returns true only when the entry has recorded info with a known row count larger than
        // its page size. For example, 120 rows with a page size of 50 gives true, and 50 rows
        // gives false.
        EntryInfo entryInfo = root.getDataEntityState().getEntryInfo(entryKey);
        if (entryInfo == null)
            return false;
        if (entryInfo.getRowCount() == null)
            return false;
        return (entryInfo.getRowCount().intValue() > entryInfo.getPageSize());
    }
    
    /**
     * 是否为分录属性，过滤多语、多选基础资料属性
     */
    static boolean isEntryProp(ICollectionProperty prop) {
        // Locale and multi-basedata properties are collection properties but do not hold entry
        // rows, so they are excluded.
        return !((prop instanceof DynamicLocaleProperty) || (prop instanceof MulBasedataProp));
    }
    
    /**
     * Computed once from the entity's primary key type and cached in pkIsStr.
     */
    private boolean isStrPK() {
        if (pkIsStr == null) {
            pkIsStr = (dt.getPrimaryKey() instanceof VarcharProp);
        }
        return pkIsStr.booleanValue();
    }
    
    /**
     * Builds the root option once: complex and collection properties are excluded, but the binder
     * forces locale and multi-basedata properties to be serialized anyway. The entity state is
     * kept.
     */
    private DataEntitySerializerOption getRootOption() {
        if (rootOption == null) {
            rootOption = new DataEntitySerializerOption();
            rootOption.setIncludeComplexProperty(false);
            rootOption.setIncludeCollectionProperty(false);
            rootOption.setIncludeDataEntityState(true);
            rootOption.setDataEntityBinder(new IDataEntityBinder() {
                
                @Override
                public boolean isSerializProperty(IDataEntityProperty prop, DataEntitySerializerOption option) {
                    if (prop instanceof DynamicLocaleProperty)
                        return true;
                    if (prop instanceof MulBasedataProp)
                        return true;
                    // All other properties fall back to the interface's default decision.
                    return IDataEntityBinder.super.isSerializProperty(prop, option);
                }
                
            });
        }
        return rootOption;
    }
    
    /**
     * Entry rows are serialized with collection properties included, so nested sub-entry rows
     * travel with their parent row. Built once and reused.
     */
    private DataEntitySerializerOption getEntryOption() {
        if (entryOption == null) {
            entryOption = new DataEntitySerializerOption();
            entryOption.setIncludeComplexProperty(false);
            entryOption.setIncludeCollectionProperty(true);
            entryOption.setIncludeDataEntityState(true);
        }
        return entryOption;
    }
    
    /**
     * 将行对象序列化为字符串。
     */
    private String serializerEntryRow(DynamicObject entryRow) {
        // The serializer works on lists, so the row is wrapped in a one-element list and the
        // single resulting string is taken.
        List<DynamicObject> cols = new ArrayList<>(1);
        cols.add(entryRow);
        return DataEntitySerializer.serializerToListString(entryRow.getDataEntityType(), cols, getEntryOption())[0];
    }
    
    /**
     * 需要更新到数据库的单据缓存行数据
     */
    public static class TableData {
        /**
         * The key identifies the cached row; seq is its position and is shifted by insertRows and
         * delRows.
         */
        private Object entryId;// 主键字段
        private int seq;// seq字段
        private String data;// 缓存数据
        private boolean batch1;// 是否批量SQL1
        private boolean changed;// 是否有变化。
        private boolean deleted; // 是否删除
        private boolean added;// 行是否如ui操作新增
        
        public TableData(Object entryId, int seq, String data, boolean batch1, boolean changed, boolean added, boolean deleted) {
            super();
            this.entryId = entryId;
            this.seq = seq;
            this.data = data;
            this.batch1 = batch1;
            this.changed = changed;
            this.added = added;
            this.deleted = deleted;
        }
        
        public Object getEntryId() {
            return entryId;
        }
        
        public int getSeq() {
            return seq;
        }
        
        /**
         * Shifts this row when rows are inserted at or before its position. For example, seq 7
         * with insertRows(5, 2) becomes 9, while seq 4 stays 4.
         */
        public void insertRows(int startSeq, int len) {
            if (this.seq >= startSeq)
                this.seq += len;
        }
        
        /**
         * The mirror of insertRows: seq 7 with delRows(5, 2) becomes 5. Rows before startSeq are
         * untouched.
         */
        public void delRows(int startSeq, int len) {
            if (this.seq >= startSeq)
                this.seq -= len;
        }
        
        public String getData() {
            return data;
        }
        
        public boolean isBatch1() {
            return batch1;
        }
        
        public boolean isChanged() {
            return changed;
        }
        
        public boolean isDeleted() {
            return deleted;
        }
        
        public boolean isAdded() {
            return added;
        }
        
    }

    /**
     * Records a row's sequence at construction in oldSeq, so later setSeq calls can be detected by
     * isSeqChanged.
     */
    public static class RowSeq {
        private Object entryId;
        private int oldSeq;
        private int seq;

        public RowSeq(Object entryId, int seq) {
            super();
            this.entryId = entryId;
            this.oldSeq = seq;
            this.seq = seq;
        }

        public Object getEntryId() {
            return entryId;
        }

        public int getSeq() {
            return seq;
        }

        public void setSeq(int seq) {
            this.seq = seq;
        }

        public int getOldSeq() {
            return oldSeq;
        }

        public boolean isSeqChanged() {
            return oldSeq != seq;
        }
    }
    
    /**
     * 执行的sql语句以及参数
     */
    public static class SqlAndParams {
        /**
         * Exactly one parameter form is set: executeParams for single execution, or
         * batchExecuteParams for batch execution. execute chooses the form by which one is
         * non-null.
         */
        private String sql;
        private SqlParameter[] executeParams;// 执行的参数
        private List<Object[]> batchExecuteParams;// 批量执行的参数
        
        public SqlAndParams(String sql, SqlParameter[] executeParams) {
            super();
            this.sql = sql;
            this.executeParams = executeParams;
        }
        
        /**
         * The flag only guards against misuse: passing false throws IllegalArgumentException, so
         * this constructor always creates a batch statement.
         */
        public SqlAndParams(String sql, List<Object[]> batchExecuteParams, boolean isBatch) {
            super();
            if (!isBatch) {
                throw new IllegalArgumentException("is batch must be true");
            }
            this.sql = sql;
            this.batchExecuteParams = batchExecuteParams;
        }
        
        public String getSql() {
            return sql;
        }
        
        public SqlParameter[] getExecuteParams() {
            return executeParams;
        }
        
        public List<Object[]> getBatchExecuteParams() {
            return batchExecuteParams;
        }
        
        public void execute(DBRoute dbRoute) {
            // In single mode a blank SQL string is silently skipped, so an empty SqlAndParams can
            // be queued without effect.
            if (batchExecuteParams == null) {
                if (StringUtils.isNotBlank(sql))
                    DB.execute(dbRoute, sql, executeParams);
            } else {
                DB.executeBatch(dbRoute, sql, batchExecuteParams);
            }
        }
        
        @Override
        public String toString() {
            return sql;
        }
    }
    
    /**
     * Holds the query settings for one entry. Fields stay at their defaults (null filter, empty
     * sort list, no search field) until parse() is called.
     */
    public static class EntryQueryParser {
        private MainEntityType dt;
        private EntryQueryParam entryQueryParam;
        private int top = 100000;
        private List<TCacheSortField> sortFields = new ArrayList<TCacheSortField>(1);
        private TCacheSortField searchField = null;
        private QFilter qFilter;
        private String formula;
        
        public EntryQueryParser(MainEntityType dt, EntryQueryParam entryQueryParam) {
            super();
            this.dt = dt;
            this.entryQueryParam = entryQueryParam;
        }

        /**
         * 解析过滤、排序、检索字段等信息
         */
        public void parse() {
            // Without an entity type or query parameters, parsing does nothing and every getter
            // returns its default.
            if (dt == null || entryQueryParam == null) {
                return ;
            }
            FilterBuilder builder = new FilterBuilder(dt, entryQueryParam.buildFilterCondition());
            String[] filterScripts = builder.buildFilterScript();
            // Only the first generated script is kept as the formula. A QFilter is built only for
            // a non-blank formula, so getQFilter may return null.
            formula = filterScripts[0];
            if (StringUtils.isNotBlank(formula)) {
                builder.buildFilter();
                qFilter = builder.getQFilter();
            }
            List<EntrySortItemInfo> entrySortItems = this.entryQueryParam.getSortItems();
            // 排序字段只取最多3个
            if (!CollectionUtils.isEmpty(entrySortItems)) {
                // At most the first three sort items are used; any further items are ignored.
                for (int i = 0; i < 3 && i < entrySortItems.size(); i++) {
                    EntrySortItemInfo sortItemInfo = entrySortItems.get(i);
                    String fieldKey = sortItemInfo.getSortColumnName();
                    // The field key resolves by priority: the real field name wins; otherwise the
                    // column name gets the first display property appended. For example, column
                    // "material" with display prop "number" becomes "material.number".
                    if (StringUtils.isNotBlank(sortItemInfo.getRealFieldName())) {
                        fieldKey = sortItemInfo.getRealFieldName();
                    } else if (sortItemInfo.getDisplayProps() != null && sortItemInfo.getDisplayProps().length > 0) {
                        fieldKey = fieldKey + "." + sortItemInfo.getDisplayProps()[0];
                    }
                    TCacheSortField sortField = TCacheSortField.create(dt, fieldKey);
                    // Sort positions are 1-based, in the order the items appear.
                    sortField.setSeq(i + 1);
                    // A sort style of 1 means ascending; any other value sorts descending.
                    boolean isAsc = (sortItemInfo.getSortStyle() == 1);
                    sortField.setOrder(isAsc ? "ASC" : "DESC");
                    sortFields.add(sortField);
                }
            }
            EntryFilterItemInfo searchFieldItemInfo = this.entryQueryParam.getSearchFieldItemInfo();
            if (searchFieldItemInfo != null && StringUtils.isNotEmpty(searchFieldItemInfo.getSearchFieldName())) {
                // The search field is created with the extra true flag, unlike sort fields, and is
                // read directly by addSearchFilterForFilterList.
                searchField = TCacheSortField.create(dt, searchFieldItemInfo.getSearchFieldName(), true);//检索值分页用
            }
        }
        
        public QFilter getQFilter() {
            return qFilter;
        }
        
        public String getFormula() {
            return formula;
        }
        
        public List<TCacheSortField> getSortFields() {
            return sortFields;
        }

        /**
         * order by字项 xxx DESC, yyy ASC
         */
        public String getOrderByDbTable() {
            // With no sort fields this returns an empty string, so callers must not append it
            // after ORDER BY unchanged.
            if (sortFields.isEmpty()) {
                return "";
            }
            List<String> fields = new ArrayList<String>(sortFields.size());
            for (TCacheSortField sortField : sortFields) {// fdocumentstatus DESC, ighouseid.fnumber ASC
                fields.add(sortField.getFullFieldKey() + " " + sortField.getOrder());
            }
            return StringUtils.join(fields.toArray(), ", ");
        }

        /**
         * Same shape as getOrderByDbTable, but it uses each field's plain field name instead of
         * its full key.
         */
        public String getOrderByTampTable() {
            if (sortFields.isEmpty()) {
                return "";
            }
            List<String> fields = new ArrayList<String>(sortFields.size());
            for (TCacheSortField sortField : sortFields) {
                fields.add(sortField.getFieldName() + " " + sortField.getOrder());
            }
            return StringUtils.join(fields.toArray(), ", ");
        }
        
        /**
         * 排序字段 xxx, yyy
         */
        public String getOrderFields() {
            if (sortFields.isEmpty()) {
                return "";
            }
            List<String> fields = new ArrayList<String>(sortFields.size());
            for (TCacheSortField sortField : sortFields) {//fdocumentstatus, ighouseid.fnumber
                fields.add(sortField.getFullFieldKey());
            }
            return StringUtils.join(fields.toArray(), ", ");
        }

        /**
         * An empty string means no search field was configured.
         */
        public String getSearchField() {
            if (searchField == null) {
                return "";
            }
            return searchField.getFullFieldKey();
        }

        public void setTop(int top) {
            this.top = top;
        }
        
        /**
         * The limit defaults to 100000 unless setTop overrides it.
         */
        public int getTop() {
            return top;
        }

    }

}
