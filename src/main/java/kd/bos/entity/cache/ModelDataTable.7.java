/*
 * Keeps a per-page working table of entry rows, keyed by page id and entry key, and writes a
 * search value into each row's fsearchfield column. searchFromTemp evaluates the filter formula in
 * memory against changed, non-deleted rows deserialized from that table, and records their entry
 * ids. searchFromDb runs the parser's filter against the persisted bill and skips those recorded
 * ids, so searchFromTemp must fill the shared id set before searchFromDb runs. Both methods pass
 * each value through the shared value set, stop at the row limit, and flush updates in batches of
 * 5000 outside any caller transaction. searchEntryFieldData then pages the stored values back in
 * sorted order, and resetSearchRows clears them.
 */
package kd.bos.entity.cache;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntityDeserializerOption;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.formula.CalcExprParser;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Reads, filters and updates the search-field rows of a model's entry table in the database.
 */
final class ModelDataTable {

    /**
     * Page identifier that scopes every read and write in this class to one page's rows of the
     * shared table.
     */
    private String pageId;
    /**
     * Main entity type whose DB route key picks the database for every query; its name also
     * selects the entity in the ORM query and labels trace tags.
     */
    private MainEntityType dt;
    /**
     * Fills reference data on rows deserialized from the working table before the filter formula
     * and search value are evaluated on them.
     */
    private IRefrencedataProvider refProvide;

    /**
     * Returns every row of the entry with at least one of the batch, changed, new or deleted flags
     * set to "1", in seq order; rows with all four flags clear are left out.
     */
    private List<TableData> readEntryTableData(String entryKey) {
        String sql = String.format("SELECT fentryid, fseq, fdata, fisbatch1, fischanged, fisnew, fisdel  FROM %s "
            + " WHERE fpageid = ? and fentrykey = ? and (fisbatch1 = ? or fischanged = ? or fisnew = ? or fisdel = ?)"
            + "  ORDER BY fseq asc", getTableName());
        SqlParameter[] params = new SqlParameter[6];
        params[0] = new SqlParameter("fpageid", Types.VARCHAR, pageId);
        params[1] = new SqlParameter("fentrykey", Types.VARCHAR, entryKey);
        params[2] = new SqlParameter("fisbatch1", Types.CHAR, "1");
        params[3] = new SqlParameter("fischanged", Types.CHAR, "1");
        params[4] = new SqlParameter("fisnew", Types.CHAR, "1");
        params[5] = new SqlParameter("fisdel", Types.CHAR, "1");
        return readEntryTableData(sql, params);
    }

    /**
     * Returns only the rows flagged deleted for this page and entry, in seq order, traced under
     * its own span.
     */
    public List<TableData> readDelEntryRows(String entryKey) {
        try (EntityTraceSpan span = EntityTracer.create("TableCache", "readDelEntryRows")) {
            String sql = String.format("SELECT fentryid, fseq, fdata, fisbatch1, fischanged, fisnew, fisdel  FROM %s "
                + " WHERE fpageid = ? and fentrykey = ? and fisdel = ?  ORDER BY fseq asc", getTableName());
            SqlParameter[] params = new SqlParameter[3];
            params[0] = new SqlParameter("fpageid", Types.VARCHAR, pageId);
            params[1] = new SqlParameter("fentrykey", Types.VARCHAR, entryKey);
            params[2] = new SqlParameter("fisdel", Types.CHAR, "1");
            return readEntryTableData(sql, params);
        }

    }

    /**
     * Returns rows flagged changed and not deleted, in seq order; these are the rows that
     * searchFromTemp re-evaluates in memory.
     */
    private List<TableData> readChangedTableData(String entryKey, EntryQueryParser parser) {
        String sql = String.format("SELECT fentryid, fseq, fdata, fisbatch1, fischanged, fisnew, fisdel  FROM %s "
            + " WHERE fpageid = ? and fentrykey = ? and fisdel = ? and fischanged = ?"
            + "  ORDER BY fseq asc", getTableName());
        SqlParameter[] params = new SqlParameter[4];
        params[0] = new SqlParameter("fpageid", Types.VARCHAR, pageId);
        params[1] = new SqlParameter("fentrykey", Types.VARCHAR, entryKey);
        params[2] = new SqlParameter("fisdel", Types.CHAR, "0");
        params[3] = new SqlParameter("fischanged", Types.CHAR, "1");
        return readEntryTableData(sql, params);
    }

    /**
     * Runs the given SQL on the entity's route and maps each result row to a TableData; every
     * caller selects the same seven columns in the same order, which this mapping relies on.
     */
    private List<TableData> readEntryTableData(String sql, SqlParameter[] params) {
        return DB.query(new DBRoute(dt.getDBRouteKey()), sql, params, new ResultSetHandler<List<TableData>>() {

            @Override
            public List<TableData> handle(ResultSet resultSet) throws Exception {
                List<TableData> list = new ArrayList<>(10);
                while (resultSet.next()) {
                    // Column 1 is fentryid, read as a String or a long depending on isStrPK, so
                    // the id's type matches the entity's key type used elsewhere in this class.
                    Object entryId = isStrPK() ? resultSet.getString(1) : resultSet.getLong(1);
                    int seq = resultSet.getInt("fseq");
                    String data = resultSet.getString("fdata");
                    boolean isBatch1 = resultSet.getBoolean("fisbatch1");
                    boolean isChanged = resultSet.getBoolean("fischanged");
                    boolean isNew = resultSet.getBoolean("fisnew");
                    boolean isDel = resultSet.getBoolean("fisdel");
                    list.add(new TableData(entryId, seq, data, isBatch1, isChanged, isNew, isDel));
                }
                return list;
            }
        });
    }

    /**
     * Looks up ffilterseq for the non-deleted row whose fseq equals rowIndex + 1, so rowIndex is
     * zero-based while fseq is one-based; for example, rowIndex 0 reads the row with fseq 1.
     */
    private int readFilterSeq(String entryKey, int rowIndex) {
        String selectSql =
            String.format("SELECT ffilterseq  FROM %s "
                + " WHERE fpageid = ? and fentrykey = ? and fisdel = ? and fseq = ? ", getTableName());
        SqlParameter[] selectParams = new SqlParameter[4];
        selectParams[0] = new SqlParameter("fpageid", Types.VARCHAR, pageId);
        selectParams[1] = new SqlParameter("fentrykey", Types.VARCHAR, entryKey);
        selectParams[2] = new SqlParameter("fisdel", Types.VARCHAR, "0");
        selectParams[3] = new SqlParameter("ffilterseq", Types.INTEGER, rowIndex + 1);
        return DB.query(new DBRoute(dt.getDBRouteKey()), selectSql, selectParams, new ResultSetHandler<Integer>() {

            @Override
            public Integer handle(ResultSet resultSet) throws Exception {
                if (resultSet.next()) {
                    return resultSet.getInt(1);
                }
                // No matching row yields 0, which a caller cannot tell apart from a stored value
                // of 0.
                return 0;
            }
        });

    }

    /**
     * 从临时表查询
     * 
     * @param searchFiedsValSet 查询搜索字段值
     * @param prop 分录的属性
     * @param parser 查询解析器
     * @param searchChangedentryIdSet 已经搜索的主键
     */
    public void searchFromTemp(Set<String> searchFiedsValSet, EntryProp prop, EntryQueryParser parser,
        Set<Object> searchChangedentryIdSet) {
        // Flow: read changed rows, collect their ids, deserialize them, fill references, evaluate
        // the formula on each row, then write the search value of each passing row.
        try (EntityTraceSpan span = EntityTracer.create("TableCache", "searchFromTemp")) {
            // 变更数据
            List<TableData> tableDatas = readChangedTableData(prop.getName(), parser);
            List<String> strRows = new ArrayList<>(tableDatas.size());
            for (TableData tableData : tableDatas) {
                // Rows with blank fdata are neither deserialized nor added to
                // searchChangedentryIdSet, so searchFromDb does not skip their ids.
                if (StringUtils.isNotBlank(tableData.getData())) {
                    strRows.add(tableData.getData());
                    // 筛选范围内主键
                    searchChangedentryIdSet.add(tableData.getEntryId());
                }
            }
            // 反序列化
            DataEntityDeserializerOption option = new DataEntityDeserializerOption();
            // Deserialized rows keep their data entity state rather than arriving as fresh
            // objects.
            option.setIncludeDataEntityState(true);
            List<DynamicObject> rowsFromTable = new ArrayList<>(strRows.size());
            DataEntitySerializer.deserializerFromListString(rowsFromTable, prop.getItemType(),
                strRows.toArray(new String[strRows.size()]), option);
            // References must be filled before the loop, because the formula and formatValue may
            // read fields of referenced objects.
            refProvide.fillReferenceData(rowsFromTable.toArray(), prop.getItemType());
            // 构造SQL
            String updateSql =
                String.format("UPDATE %s  SET fsearchfield = ? " + " WHERE fpageid = ? and fentrykey = ? and fentryid = ? ",
                    getTableName());
            List<SqlAndParams> sqlList = new ArrayList<>(10);
            // Initial capacity matches the 5000-row batch threshold used below.
            List<Object[]> updateParams = new ArrayList<>(5000);
            int rowCount = 0;
            // The page and entry key parameters are the same for every update, so one instance of
            // each is shared by all parameter arrays.
            SqlParameter pageParam = new SqlParameter("fpageid", Types.VARCHAR, pageId);
            SqlParameter entryKeyParam = new SqlParameter("fentrykey", Types.VARCHAR, prop.getName());
            // 为表达式设置值
            RowDataModel rowDataModel = new RowDataModel(prop.getName(), dt);
            // The expression reads through rowDataModel; setActiveRow in the loop switches which
            // row it sees without re-parsing the formula.
            ExpressionParameter expressionParameter = new ExpressionParameter(parser.getFormula(), rowDataModel);
            // 过滤条件存在语法错误时直接报错
            if (StringUtils.isNotBlank(expressionParameter.getBOSExpression().getErrMessage())) {
                if (span.isRealtime()) {
                    span.addTag("ExpressionErrMessage", expressionParameter.getBOSExpression().getErrMessage());
                }

                throw new KDBizException(
                    ResManager.loadKDString("过滤值中含有特殊字符，无法解析，请重新输入。", "ModelDataTable_0", "bos-entity-core", new Object[0]));
            }

            for (DynamicObject row : rowsFromTable) {
                expressionParameter.setActiveRow(row);
                boolean isPass = false;
                // A blank formula passes every row; otherwise only a Boolean true result passes,
                // and null or false rejects the row.
                if (StringUtils.isBlank(parser.getFormula())) {
                    isPass = true;
                } else {
                    Object expValue = CalcExprParser.getExpressionValue(expressionParameter);
                    if (expValue != null && (Boolean)expValue) {
                        isPass = true;
                    }
                }
                if (isPass) {
                    // rowCount counts rows that pass the filter, including ones later skipped as
                    // repeats, and feeds only the pass.rows tag.
                    rowCount++;

                    SqlParameter[] params = new SqlParameter[4];
                    TCacheSortField sortField = parser.searchField;
                    // A null formatted value becomes "", which searchEntryFieldData excludes
                    // through its fsearchfield != '' condition.
                    String val = sortField.formatValue(row) == null ? "" : String.valueOf(sortField.formatValue(row));
                    // When removeRepeatVal returns true the row gets no update; searchFiedsValSet
                    // is the same set later passed to searchFromDb.
                    if (removeRepeatVal(searchFiedsValSet, val)) {
                        continue;
                    }
                    // The limit is checked on the set's size after the repeat check, and break
                    // stops the scan, but updates already collected are still flushed below.
                    if (isExceedMaxSearchRows(searchFiedsValSet.size())) {
                        break;
                    }
                    params[0] =
                        new SqlParameter(sortField.getAlias(), Types.NVARCHAR, val);
                    params[1] = pageParam;
                    params[2] = entryKeyParam;
                    // The key type follows isStrPK, matching how fentryid is read back in
                    // readEntryTableData.
                    params[3] = new SqlParameter("fentryid", isStrPK() ? Types.VARCHAR : Types.BIGINT, row.getPkValue());
                    updateParams.add(params);
                    // For example, 12000 queued updates yield batches of 5000 and 5000 here, and
                    // the remaining 2000 are added after the loop.
                    if (updateParams.size() >= 5000) {
                        sqlList.add(new SqlAndParams(updateSql, updateParams, true));
                        updateParams = new ArrayList<>(5000);
                    }
                }
            }
            if (!updateParams.isEmpty()) {
                sqlList.add(new SqlAndParams(updateSql, updateParams, true));
            }
            // 批量更新SqlDB
            DBRoute dbRoute = new DBRoute(dt.getDBRouteKey());
            for (SqlAndParams sql : sqlList) {
                // Each batch runs under TX.notSupported, so these writes never join a transaction
                // the caller may have open.
                try (TXHandle h = TX.notSupported()) {
                    sql.execute(dbRoute);
                }
            }
            // Trace tags are added only for realtime spans, with one batchsize tag per executed
            // batch.
            if (span.isRealtime()) {
                span.addLocaleTag("dt.name", dt.getName() + "." + prop.getName());
                span.addLocaleTag("filter", parser.getFormula());
                span.addLocaleTag("orderby", parser.getOrderByDbTable());
                span.addLocaleTag("scan.rows", rowsFromTable.size());
                span.addLocaleTag("pass.rows", rowCount);
                for (int i = 0; i < sqlList.size(); i++) {
                    span.addLocaleTag("batchsize" + i, sqlList.get(i).batchExecuteParams.size());
                }
            }

        }
    }

    /**
     * Returns the stored search values, not entry ids, at zero-based positions startRowIndex up to
     * endRowIndex - 1 of the sorted, non-deleted, non-empty values. TOP fetches the first
     * endRowIndex rows and the handler drops the first startRowIndex; for example, start 20 and
     * end 30 fetch 30 rows and return 10.
     */
    public List<Object> searchEntryFieldData(EntryProp prop, int startRowIndex, int endRowIndex) {
        try (EntityTraceSpan span = EntityTracer.create("TableCache", "searchEntryFieldData")) {
            DBRoute dbRoute = new DBRoute(dt.getDBRouteKey());
            SqlParameter pageParam = new SqlParameter("fpageid", Types.VARCHAR, pageId);
            SqlParameter entryKeyParam = new SqlParameter("fentrykey", Types.VARCHAR, prop.getName());
            // 根据索引值 预估一次查询的行数
            String selectRowSql = String.format(
                "SELECT TOP %s fsearchfield  FROM %s "
                    + " WHERE fpageid = ? and fentrykey = ? and fisdel = ? and fsearchfield != '' ORDER BY fsearchfield",
                endRowIndex, getTableName());
            SqlParameter[] selectRowParams = new SqlParameter[3];
            selectRowParams[0] = pageParam;
            selectRowParams[1] = entryKeyParam;
            selectRowParams[2] = new SqlParameter("fisdel", Types.CHAR, "0");
            // start greater than end returns an empty list without querying; start equal to end
            // still queries but adds no rows, since every index i is below start.
            if (startRowIndex > endRowIndex) {
                return new ArrayList<>(0);
            }
            // size is used only as the list's initial capacity.
            final int size = endRowIndex - startRowIndex;
            List<Object> entryIds = DB.query(dbRoute, selectRowSql, selectRowParams, new ResultSetHandler<List<Object>>() {

                @Override
                public List<Object> handle(ResultSet resultSet) throws Exception {
                    List<Object> list = new ArrayList<>(size);
                    int i = 0;
                    while (resultSet.next()) {
                        if (i >= startRowIndex) {
                            list.add(resultSet.getString(1));
                        }
                        i++;
                    }
                    return list;
                }
            });
            if (span.isRealtime()) {
                span.addLocaleTag("dt.name", dt.getName() + "." + prop.getName());
            }
            return entryIds;
        }
    }

    /**
     * Sets fsearchfield to null for every row of the page and entry, deleted rows included,
     * outside any caller transaction; under SQL null comparison these rows then fail the
     * fsearchfield != '' condition in searchEntryFieldData.
     */
    public void resetSearchRows(EntryProp prop) {
        try (EntityTraceSpan span = EntityTracer.create("TableCache", "resetSearchRows")) {
            // This tag uses the span's name, not the entry property name that the other methods
            // tag.
            span.addTag("dt.name", dt.getName() + "." + span.getName());
            String updateSql = String.format("UPDATE %s  SET fsearchfield = ? " + " WHERE fpageid = ? and fentrykey = ?",
                getTableName());
            SqlParameter[] updateParams = new SqlParameter[3];
            updateParams[0] = new SqlParameter("fsearchfield", Types.VARCHAR, null);
            updateParams[1] = new SqlParameter("fpageid", Types.VARCHAR, pageId);
            updateParams[2] = new SqlParameter("fentrykey", Types.VARCHAR, prop.getName());
            try (TXHandle h = TX.notSupported()) {
                DB.execute(new DBRoute(dt.getDBRouteKey()), updateSql, updateParams);
            }
        }
    }


    /**
     * 
     * @param searchFiedsValSet 查询搜索字段值
     * @param prop 分录属性
     * @param pkValue 主单主键值
     * @param parser 查询解析器
     * @param searchChangedentryIdSet 已经搜索的主键
     */
    public void searchFromDb(Set<String> searchFiedsValSet, EntryProp prop, Object pkValue, EntryQueryParser parser,
        Set<Object> searchChangedentryIdSet) {
        try (EntityTraceSpan span = EntityTracer.create("TableCache", "searchFromDb")) {
            // The entry id is selected first and aliased f0 so that row.get(0) reads it; seq is
            // always the last sort key, so rows that tie on the parser's order keep entry order.
            String orderBySeq = prop.getName() + ".seq";
            String selectFields = prop.getName() + ".id as f0, " + orderBySeq;
            String selectSearchFields = parser.getSearchField();
            if (StringUtils.isNotBlank(selectSearchFields)) {
                selectFields += ", " + selectSearchFields;
            }
            String orderBy = orderBySeq;
            if (StringUtils.isNotBlank(parser.getOrderByDbTable())) {
                orderBy = parser.getOrderByDbTable() + ", " + orderBySeq;
            }
            // The filter limits rows to the one bill whose id is pkValue; the parser's QFilter is
            // added only when a formula exists, so a blank formula selects every entry row of that
            // bill.
            QFilter filter = new QFilter("id", "=", pkValue);
            if (StringUtils.isNotBlank(parser.getFormula())) {
                filter.and(parser.getQFilter());
            }
            // 构造SQL
            String updateSql =
                String.format("UPDATE %s  SET fsearchfield = ? " + " WHERE fpageid = ? and fentrykey = ? and fentryid = ? ",
                    getTableName());
            List<SqlAndParams> sqlList = new ArrayList<>(10);
            List<Object[]> updateParams = new ArrayList<>(5000);
            int rowCount = 0;
            SqlParameter pageParam = new SqlParameter("fpageid", Types.VARCHAR, pageId);
            SqlParameter entryKeyParam = new SqlParameter("fentrykey", Types.VARCHAR, prop.getName());
            ORM orm = ORM.create();
            DBRoute dbRoute = new DBRoute(dt.getDBRouteKey());
            // parser.getTop() caps the rows fetched, and the try block closes the DataSet even if
            // an update parameter fails to build.
            try (DataSet dataSet =
                orm.queryDataSet(getClass().getName() + ".filterEntry", dt.getName(), selectFields, new QFilter[] {filter},
                    orderBy, parser.getTop())) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    // Here rowCount counts every fetched row, including those skipped as changed
                    // or repeated, unlike searchFromTemp, which counts only rows that pass the
                    // filter.
                    rowCount++;
                    Object entryId = row.get(0);
                    // 已变更的分录行不再刷新
                    if (searchChangedentryIdSet.contains(entryId)) {
                        continue;
                    }

                    SqlParameter[] params = new SqlParameter[4];
                    TCacheSortField searchField = parser.searchField;
                    // A null formatted value becomes "", as in searchFromTemp, and is left out by
                    // searchEntryFieldData.
                    String val =
                        searchField.formatValue(row) == null ? "" : String.valueOf(searchField.formatValue(row));
                    if (removeRepeatVal(searchFiedsValSet, val)) {
                        continue;
                    }
                    if (isExceedMaxSearchRows(searchFiedsValSet.size())) {
                        break;
                    }
                    params[0] =
                        new SqlParameter(searchField.getAlias(), Types.NVARCHAR, val);
                    params[1] = pageParam;
                    params[2] = entryKeyParam;
                    // entryId comes from the f0 column and is bound as VARCHAR or BIGINT according
                    // to isStrPK.
                    params[3] = new SqlParameter("fentryid", isStrPK() ? Types.VARCHAR : Types.BIGINT, entryId);
                    updateParams.add(params);
                    if (updateParams.size() >= 5000) {
                        sqlList.add(new SqlAndParams(updateSql, updateParams, true));
                        updateParams = new ArrayList<>(5000);
                    }
                }
            }

            if (!updateParams.isEmpty()) {
                sqlList.add(new SqlAndParams(updateSql, updateParams, true));
                updateParams = null;
            }
            // 批量更新SqlDB
            for (SqlAndParams sql : sqlList) {
                // As in searchFromTemp, each batch runs outside the caller's transaction.
                try (TXHandle h = TX.notSupported()) {
                    sql.execute(dbRoute);
                }
            }

            if (span.isRealtime()) {
                span.addLocaleTag("dt.name", dt.getName() + "." + prop.getName());
                span.addLocaleTag("select", selectFields);
                span.addLocaleTag("filter", filter);
                span.addLocaleTag("orderby", orderBy);
                span.addLocaleTag("top", parser.getTop());
                span.addLocaleTag("pass.rows", rowCount);
                for (int i = 0; i < sqlList.size(); i++) {
                    span.addLocaleTag("batchsize" + i, sqlList.get(i).batchExecuteParams.size());
                }
            }
        }

    }

}
