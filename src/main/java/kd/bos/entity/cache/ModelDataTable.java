/*
 * Keeps a page's model data in a database table. The root entity is stored as one serialized row
 * whose entry key is the entity type's name. Each entry row is stored as a row keyed by page id,
 * entry key and a 1-based sequence fseq, with flag columns and a filter position ffilterseq. Reads
 * select only rows whose fisdel is '0' and turn a 0-based row index into fseq by adding one.
 * Inserts and deletes first renumber fseq and ffilterseq of the rows that follow, then write; all
 * statements of one call run in order inside a new transaction, which is marked for rollback and
 * the error rethrown on any failure. Every query goes to the route given by the entity type's DB
 * route key and is traced under the TableCache type name.
 */
package kd.bos.entity.cache;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntityDeserializerOption;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.IDataEntityBinder;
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
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.formula.CalcExprParser;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.property.entryfilter.EntryFilterItemInfo;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.entity.property.entryfilter.EntrySortItemInfo;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.ORM;
import kd.bos.orm.datamanager.DataManagerUtils;
import kd.bos.orm.datamanager.IDataManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.KDDateUtils;

/**
 * 页面缓存表
 *
 * 操作cache数据表的相关逻辑
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
final class ModelDataTable {
    private static final String BOS_ENTITY_CORE = "bos-entity-core";
    private static final String TYPE_NAME = "TableCache";
    private static final String SPAN_DT_NAME = "dt.name";
    private static final String SPAN_ENTRY_KEY = "entrykey";
    private static final String SPAN_FILTER = "filter";
    private static final String SPAN_ORDERBY = "orderby";

    private static final String SPAN_TOP = "top";
    private static final String SPAN_SCAN_ROWS = "scan.rows";
    private static final String SPAN_PASS_ROWS = "pass.rows";
    private static final String SPAN_BATCH_SIZE = "batchsize";

    private static final int MAX_FILTER_ROWS = 100000;
    private static final int BATCH_SIZE = 5000;
    private static final int MAX_SEARCH_ROWS = 5000;

    /**
     * Scopes every read and write: each statement filters on fpageid equal to this value, so rows
     * of other pages are not touched.
     */
    private String pageId;
    /**
     * Entity type that supplies the DB route key, the primary key type and the name used in trace
     * tags.
     * Supplies the DB route key for every transaction; initTable and updateAll shadow the name
     * with a local entity type but still route through this field.
     * Main entity type: its DB route key picks the database for every statement, and its name is
     * the entity queried in `filterFromDb`.
     * Main entity type; its name is also stored as fentitynumber on inserted rows.
     */
    private MainEntityType dt;
    /**
     * Fills reference data on rows deserialized from the working table before the filter formula
     * and search value are evaluated on them.
     */
    private IRefrencedataProvider refProvide;
    /**
     * 主键是否是字符串
     * Lazily filled by isStrPK; null means not yet computed.
     */
    private Boolean pkIsStr;
    private DataEntitySerializerOption rootOption;
    private DataEntitySerializerOption entryOption;

    /**
     * Binds the table to one entity type and one page; dt supplies both the DB route key and the
     * entry key of the root row.
     */
    public ModelDataTable(IRefrencedataProvider refProvide, MainEntityType dt, String pageId) {
        this.refProvide = refProvide;
        this.dt = dt;
        this.pageId = pageId;
    }

    /**
     * Picks the string-key table when isStrPK holds, then appends the version suffix, giving
     * t_bos_modeldata_spk_v2 or t_bos_modeldata_v2; every statement formats this name into its
     * SQL.
     */
    public String getTableName() {
        String tableName = this.isStrPK() ? "t_bos_modeldata_spk" : "t_bos_modeldata";
        return tableName + "_v" + getVer();
    }

    /**
     * Changing this number moves every read and write to a different table name.
     */
    private int getVer() {
        return 2;
    }

    public String getEntryPkField() {
        return "fentryid";
    }

    public static int getMaxFilterRows() {
        return MAX_FILTER_ROWS;
    }

    /**
     * Returns the root entity for this page, or null when no row has fentrykey equal to the entity
     * type's name.
     */
    public DynamicObject readRoot() {
        try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "readRoot")) {
            String sql = String.format("SELECT fdata " + " FROM %s " + " WHERE fpageid = ? and fentrykey = ? ",
                    this.getTableName());
            SqlParameter[] params = new SqlParameter[2];
            params[0] = new SqlParameter("fpageid", Types.VARCHAR, this.pageId);
            params[1] = new SqlParameter("fentrykey", Types.VARCHAR, this.dt.getName());
            String mainData = DB.query(new DBRoute(this.dt.getDBRouteKey()), sql, params,
                    new ResultSetHandler<String>() {
                        @Override
                        public String handle(ResultSet resultSet) throws Exception {
                            if (resultSet.next()) {
                                return resultSet.getString(1);
                            } else {
                                return null;
                            }
                        }
                    });
            if (mainData == null) {
                return null;
            }

            // Deserializes with data entity state included, so the stored entity state is restored
            // along with the values.
            DataEntityDeserializerOption option = new DataEntityDeserializerOption();
            option.setIncludeDataEntityState(true);
            return (DynamicObject) DataEntitySerializer.deSerializerFromString(mainData, dt, option);
        }
    }

    /**
     * Reads all rows of the entry by delegating to readEntryTableData with the entry's name.
     */
    public List<TableData> readEntryRows(ICollectionProperty prop) {
        try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "readEntryRows")) {
            return this.readEntryTableData(prop.getName());
        }
    }

    /**
     * Reads the non-deleted rows in the half-open index range [startRowIndex, endRowIndex) in
     * ascending fseq order; for example 0 and 10 become fseq 1 through 10, because fseq is 1-based
     * and the upper bound is exclusive.
     */
    public List<TableData> readEntryRows(ICollectionProperty prop, int startRowIndex, int endRowIndex) {
        try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "readEntryRows")) {

            final boolean entryIdIsStr = prop.getItemType().getPrimaryKey() instanceof VarcharProp;

            String sql = String.format("SELECT fentryid, fseq, fdata, fisbatch1, fischanged, fisnew, fisdel  " + " FROM %s "
                    + " WHERE fpageid = ? and fentrykey = ? and fseq >= ? and fseq < ? and fisdel = ? "
                    + " ORDER BY fseq asc",
                    this.getTableName());
            SqlParameter[] params = new SqlParameter[5];
            params[0] = new SqlParameter("fpageid", Types.VARCHAR, this.pageId);
            params[1] = new SqlParameter("fentrykey", Types.VARCHAR, prop.getName());
            params[2] = new SqlParameter("fseq1", Types.INTEGER, startRowIndex + 1);
            params[3] = new SqlParameter("fseq2", Types.INTEGER, endRowIndex + 1);
            params[4] = new SqlParameter("fisdel", Types.CHAR, "0");

            return this.readEntryTableData(sql, params);
        }
    }

    /**
     * Returns the non-deleted row at 0-based rowIndex, which is fseq rowIndex + 1, or null when
     * there is none; if several rows share that fseq, the ordering makes the one with the lowest
     * fentryid win.
     */
    public TableData readEntryRow(ICollectionProperty prop, int rowIndex) {
        try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "readEntryRow")) {
            final boolean entryIdIsStr = prop.getItemType().getPrimaryKey() instanceof VarcharProp;

            String sql = String.format("SELECT fentryid, fseq, fdata, fisbatch1, fischanged, fisnew, fisdel " + " FROM %s "
                    + " WHERE fpageid = ? and fentrykey = ? and fseq = ? and fisdel = ?"
                    + " order by fentryid ",
                    this.getTableName());
            SqlParameter[] params = new SqlParameter[4];
            params[0] = new SqlParameter("fpageid", Types.VARCHAR, this.pageId);
            params[1] = new SqlParameter("fentrykey", Types.VARCHAR, prop.getName());
            params[2] = new SqlParameter("fseq", Types.INTEGER, rowIndex + 1);
            params[3] = new SqlParameter("fisdel", Types.CHAR, "0");

            List<TableData> tableDataList = this.readEntryTableData(sql, params);
            if (tableDataList.isEmpty()) {
                return null;
            }

            return tableDataList.get(0);
        }
    }

    /**
     * Loads objects of det by primary key through its data manager; start and limit are applied
     * only when positive, so 0 or a negative value leaves the manager's own paging untouched.
     */
    public Object[] readObject(Object[] pkArray, IDataEntityType det, int start, int limit) {
        try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "readObject")) {
            IDataManager dataManager = DataManagerUtils.getDataManager(det);
            if (start > 0) {
                dataManager.setStartRowIndex(start);
            }
            if (limit > 0) {
                dataManager.setPageSize(limit);
            }
            return dataManager.read(pkArray);
        }
    }

    /**
     * Counts the non-deleted rows of the entry in this page; the handler falls back to 0 if the
     * query yields no row.
     */
    public int readEntryRowCount(final String entryKey) {
        try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "readEntryRowCount")) {
            String sql = String.format("SELECT count(*)" + " FROM %s "
                    + " WHERE fpageid = ? and fentrykey = ? and fisdel = ? ", this.getTableName());
            SqlParameter[] params = new SqlParameter[3];
            params[0] = new SqlParameter("fpageid", Types.VARCHAR, this.pageId);
            params[1] = new SqlParameter("fentrykey", Types.VARCHAR, entryKey);
            params[2] = new SqlParameter("fisdel", Types.CHAR, "0");
            return DB.query(new DBRoute(this.dt.getDBRouteKey()), sql, params,
                    new ResultSetHandler<Integer>() {
                        @Override
                        public Integer handle(ResultSet resultSet) throws Exception {
                            if (resultSet.next()) {
                                return resultSet.getInt(1);
                            }

                            return 0;
                        }
                    });
        }
    }

    /**
     * Returns the highest fseq among non-deleted rows of the entry, or 0 when there are none; TOP
     * 1 with descending order picks it.
     */
    public int readMaxSeq(final String entryKey) {
        try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "readMaxSeq")) {
            String sql = String.format("SELECT TOP 1 fseq FROM %s "
                    + " WHERE fpageid = ? and fentrykey = ? and fisdel = ? "
                    + " ORDER BY fseq desc", this.getTableName());
            SqlParameter[] params = new SqlParameter[3];
            params[0] = new SqlParameter("fpageid", Types.VARCHAR, this.pageId);
            params[1] = new SqlParameter("fentrykey", Types.VARCHAR, entryKey);
            params[2] = new SqlParameter("fisdel", Types.CHAR, "0");

            return DB.query(new DBRoute(this.dt.getDBRouteKey()), sql, params,
                    new ResultSetHandler<Integer>() {
                        @Override
                        public Integer handle(ResultSet resultSet) throws Exception {
                            if (resultSet.next()) {
                                return resultSet.getInt(1);
                            }

                            return 0;
                        }
                    });
        }
    }

    /**
     * Same as readMaxSeq, but only non-deleted rows flagged fisbatch1 = '1' count, again giving 0
     * when none match.
     */
    public int readBatch1MaxSeq(final String entryKey) {
        try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "readBatch1MaxSeq")) {
            String sql = String.format("SELECT TOP 1 fseq FROM %s "
                    + " WHERE fpageid = ? and fentrykey = ? and fisdel = ? and fisbatch1 = ? "
                    + " ORDER BY fseq desc", this.getTableName());
            SqlParameter[] params = new SqlParameter[4];
            params[0] = new SqlParameter("fpageid", Types.VARCHAR, this.pageId);
            params[1] = new SqlParameter("fentrykey", Types.VARCHAR, entryKey);
            params[2] = new SqlParameter("fisdel", Types.CHAR, "0");
            params[3] = new SqlParameter("fisbatch1", Types.CHAR, "1");

            return DB.query(new DBRoute(this.dt.getDBRouteKey()), sql, params,
                    new ResultSetHandler<Integer>() {
                        @Override
                        public Integer handle(ResultSet resultSet) throws Exception {
                            if (resultSet.next()) {
                                return resultSet.getInt(1);
                            }

                            return 0;
                        }
                    });
        }
    }

    /**
     * Inserts entryRows before 0-based position row. It shifts the sequences that follow,
     * optionally shifts the filter positions, then batch-inserts the new rows in one transaction.
     */
    public void insertRows(ICollectionProperty prop, int row, DynamicObject[] entryRows) {
        try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "insertRows")) {
            List<SqlAndParams> sqlList = new ArrayList<SqlAndParams>(2);
            // Opens a gap of entryRows.length positions: for example, row 2 with three rows turns
            // fseq 3 and 4 into 6 and 7, leaving 3 to 5 free. This update has no fisdel test, so
            // rows flagged deleted move too.
            String addSeqSql = String.format("UPDATE %s " + " SET fseq = fseq + ? "
                    + " WHERE fpageid = ? and fentrykey = ? and fseq >= ? ", getTableName());
            SqlParameter[] addSeqParams = new SqlParameter[4];
            addSeqParams[0] = new SqlParameter("LEN", Types.INTEGER, entryRows.length);
            addSeqParams[1] = new SqlParameter("fpageid", Types.VARCHAR, this.pageId);
            addSeqParams[2] = new SqlParameter("fentrykey", Types.VARCHAR, prop.getName());
            addSeqParams[3] = new SqlParameter("fseq", Types.INTEGER, row + 1);
            sqlList.add(new SqlAndParams(addSeqSql, addSeqParams));

            // A positive filterSeq is the filter position at the insert point; 0 means no filter
            // position applies, and the ffilterseq columns are left alone.
            int filterSeq = this.readFilterSeq(prop.getName(), row);
            if (filterSeq > 0) {
                // Shifts filter positions at or after filterSeq by the same count, so the new rows
                // can take filterSeq, filterSeq + 1 and so on.
                String addFilterSeqSql = String.format(
                        "UPDATE %s " + " SET ffilterseq = ffilterseq + ? "
                                + " WHERE fpageid = ? and fentrykey = ? and ffilterseq >= ? ",
                        getTableName());
                SqlParameter[] addFilterSeqParams = new SqlParameter[4];
                addFilterSeqParams[0] = new SqlParameter("LEN", Types.INTEGER, entryRows.length);
                addFilterSeqParams[1] = new SqlParameter("fpageid", Types.VARCHAR, this.pageId);
                addFilterSeqParams[2] = new SqlParameter("fentrykey", Types.VARCHAR, prop.getName());
                addFilterSeqParams[3] = new SqlParameter("ffilterseq", Types.INTEGER, filterSeq);
                sqlList.add(new SqlAndParams(addFilterSeqSql, addFilterSeqParams));
            }

            IDataEntityProperty entryIdProp = prop.getItemType().getPrimaryKey();
            IDataEntityProperty seqProp = prop.getItemType().getProperties().get("seq");
            Date currTime = KDDateUtils.now();
            // Every built statement is the same insert, so the SQL of the last row serves for the
            // whole batch, while the loop collects one parameter array per row.
            String insertSql = null;
            List<Object[]> insertParams = new ArrayList<Object[]>(entryRows.length);
            for (DynamicObject entryRow : entryRows) {
                SqlAndParams sqlAndParams = this.buildSqlInsertEntryRow(prop.getName(), entryRow, entryIdProp, seqProp,
                        true, false, filterSeq, currTime);
                insertSql = sqlAndParams.getSql();
                insertParams.add(sqlAndParams.getExecuteParams());

                // Gives the new rows consecutive filter positions; when filterSeq is 0, every row
                // is inserted with 0.
                if (filterSeq > 0) {
                    ++filterSeq;
                }
            }

            // An empty entryRows adds no insert, so the null insertSql is never executed; the fseq
            // shift by 0 still runs.
            if (!insertParams.isEmpty()) {
                sqlList.add(new SqlAndParams(insertSql, insertParams, true));
            }

            DBRoute dbroute = new DBRoute(this.dt.getDBRouteKey());
            // The shifts run before the insert so the new rows are not shifted themselves; sharing
            // one new transaction means a failed insert also undoes the shifts, because the catch
            // marks rollback and rethrows.
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    for (SqlAndParams sql : sqlList) {
                        sql.execute(dbroute);
                    }
                } catch (Throwable t) {
                    txHandle.markRollback();
                    throw t;
                }
            }
        }
    }

    /**
     * Adds entryRows after the existing rows; no fseq shift is needed, so only the batch insert
     * runs.
     */
    public void appendRows(ICollectionProperty prop, DynamicObject[] entryRows) {
        try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "appendRows")) {
            List<SqlAndParams> sqlList = new ArrayList<SqlAndParams>(entryRows.length);
            IDataEntityProperty entryIdProp = prop.getItemType().getPrimaryKey();
            IDataEntityProperty seqProp = prop.getItemType().getProperties().get("seq");
            Date currTime = KDDateUtils.now();

            // Continues the filter numbering after the current count: with 4 filtered rows the new
            // rows get 5, 6 and so on, while with none every new row gets 0.
            int filterSeq = this.readFilterEntryRowCount(prop.getName());
            if (filterSeq > 0) {
                ++filterSeq;
            }

            String insertSql = null;
            List<Object[]> insertParams = new ArrayList<Object[]>(entryRows.length);
            for (DynamicObject entryRow : entryRows) {
                SqlAndParams sqlAndParams = this.buildSqlInsertEntryRow(prop.getName(), entryRow, entryIdProp, seqProp,
                        true, false, filterSeq, currTime);
                insertSql = sqlAndParams.getSql();
                insertParams.add(sqlAndParams.getExecuteParams());

                if (filterSeq > 0) {
                    ++filterSeq;
                }

            }

            if (!insertParams.isEmpty()) {
                sqlList.add(new SqlAndParams(insertSql, insertParams, true));
            }

            // The single batch insert still runs in a new transaction, rolled back and rethrown on
            // failure like the other writes.
            DBRoute dbroute = new DBRoute(this.dt.getDBRouteKey());
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    for (SqlAndParams sql : sqlList) {
                        sql.execute(dbroute);
                    }
                } catch (Throwable t) {
                    txHandle.markRollback();
                    throw t;
                }
            }
        }
    }

    /**
     * Removes len rows starting at 0-based position row, with filter renumbering and deletes
     * committed or rolled back together.
     */
    public void deleteRows(final String entryKey, int row, int len) {
        try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "deleteRows")) {
            List<SqlAndParams> sqlList = new ArrayList<SqlAndParams>(len + 2);
            // The filter renumbering statements are queued first and therefore executed before the
            // deletes, so they run while the affected rows still exist.
            sqlList.addAll(this.buildDelUpdateFilterSeq(entryKey, row, len));
            sqlList.addAll(this.buildSqlDelEntryRows(entryKey, row, len));

            DBRoute dbroute = new DBRoute(this.dt.getDBRouteKey());
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    for (SqlAndParams sql : sqlList) {
                        sql.execute(dbroute);
                    }
                } catch (Throwable t) {
                    txHandle.markRollback();
                    throw t;
                }
            }
        }
    }

    /**
     * Removes rows at arbitrary indices: getRemoveItems groups the indices into [start, length]
     * blocks, filter positions are updated once for all indices, and then each block is deleted.
     */
    public void deleteRows(final String entryKey, int[] rowIndices) {
        try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "deleteRows")) {
            ArrayList<int[]> removeItems = getRemoveItems(rowIndices);
            List<SqlAndParams> sqlList = new ArrayList<SqlAndParams>(removeItems.size() * 3);
            // Filter renumbering is queued ahead of every delete and is built from the original
            // indices.
            sqlList.addAll(this.buildDelUpdateFilterSeq(entryKey, rowIndices));
            // delete from the last block backwards so earlier row indices stay valid
            for (int i = removeItems.size() - 1; i >= 0; --i) {
                int startIndex = removeItems.get(i)[0];
                int len = removeItems.get(i)[1];
                sqlList.addAll(this.buildSqlDelEntryRows(entryKey, startIndex, len));
            }

            DBRoute dbroute = new DBRoute(this.dt.getDBRouteKey());
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    for (SqlAndParams sql : sqlList) {
                        sql.execute(dbroute);
                    }
                } catch (Throwable t) {
                    txHandle.markRollback();
                    throw t;
                }
            }
        }
    }

	/*
	 * Keeps a per-page working copy of a main entity's data in a database table. Rows are keyed by
	 * fpageid and fentrykey and ordered within an entry by a 1-based fseq column, while callers pass
	 * 0-based row indices. initTable clears and rebuilds the page's rows from a loaded entity, copying
	 * stored rows for paged entries, and updateAll later writes the entity's current state back. The
	 * other methods edit one entry's rows in place: soft-deleting through fisdel, filtering row
	 * indices, swapping rows and moving blocks by rewriting fseq. Every writing method runs its
	 * statements in its own new transaction on the route taken from the dt field.
	 */

	/**
	 * Soft-deletes every row of the entry on this page by setting fisdel to '1' instead of
	 * removing it, so the reads below that filter on fisdel '0' no longer see those rows.
	 */
	public void deleteEntry(String entryKey) {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "deleteEntry")) {
			List<SqlAndParams> sqlList = new ArrayList<>(1);

			String delEntrySql = String.format("UPDATE %s SET fisdel = ? "//
					+ " WHERE fpageid = ? and fentrykey = ? ", getTableName());
			SqlParameter[] delEntryParams = new SqlParameter[3];
			delEntryParams[0] = new SqlParameter("fisdel", java.sql.Types.CHAR, "1");
			delEntryParams[1] = new SqlParameter("fpageid", java.sql.Types.VARCHAR, pageId);
			delEntryParams[2] = new SqlParameter("fentrykey", java.sql.Types.VARCHAR, entryKey);
			sqlList.add(new SqlAndParams(delEntrySql, delEntryParams));

			DBRoute dbroute = new DBRoute(dt.getDBRouteKey());
			try (TXHandle h = TX.requiresNew()) {
				try {
					for (SqlAndParams sql : sqlList) {
						sql.execute(dbroute);
					}
				}
				catch (Throwable e1) {
					// Marks the new transaction for rollback before rethrowing, so a failure part
					// way does not leave only some of the list's statements applied.
					h.markRollback();
					throw e1;
				}
			}
		}
	}
	
	/**
	 * Filters 0-based row indices down to those whose live row exists and holds non-blank fdata,
	 * adding one to get fseq and subtracting one to map back. Example: indices {0, 2} query fseq 1
	 * and 3; if only fseq 3 has data the result is {2}. Output order follows the rows
	 * readEntryTableData returns, not the input order.
	 */
	public int[] checkDelEntryRows(String entryKey, int[] rowIndices) {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "checkDelEntryRows")) {
			// Null or empty input is returned unchanged, which also avoids building an empty IN
			// list.
			if (rowIndices == null || rowIndices.length == 0) {
				return rowIndices;
			}
			// The three fixed parameters come first and then one per index, matching the
			// placeholder order in the SQL.
			SqlParameter[] readRowParams = new SqlParameter[3 + rowIndices.length];
			readRowParams[0] = new SqlParameter("fpageid", java.sql.Types.VARCHAR, pageId);
			readRowParams[1] = new SqlParameter("fentrykey", java.sql.Types.VARCHAR, entryKey);
			readRowParams[2] = new SqlParameter("fisdel", java.sql.Types.CHAR, "0");
			List<String> rowList = new ArrayList<>(rowIndices.length);
			for (int i = 0; i < rowIndices.length; i++) {
				int rowIndex = rowIndices[i];
				// One placeholder per index builds the IN list, so the row numbers stay bound
				// parameters.
				rowList.add("?");
				readRowParams[3 + i] = new SqlParameter("fseq" + i, java.sql.Types.INTEGER, (rowIndex + 1));
			}
			String readRowSql = String.format("SELECT fentryid, fseq, fdata, fisbatch1, fischanged, fisnew, fisdel "//
					+ " FROM %s  WHERE fpageid = ? and fentrykey = ? and fisdel = ? and fseq in (%s)", getTableName(),StringUtils.join(rowList.toArray(), ", "));
			List<TableData> tableDatas = readEntryTableData(readRowSql, readRowParams);
			List<Integer> rowIndexlist = new ArrayList<>(rowIndices.length);
			for (TableData tableData : tableDatas) {
				if (StringUtils.isNotBlank(tableData.getData())) {
					rowIndexlist.add(tableData.getSeq()-1);
				}
			}
			int[] passRowIndices = new int[rowIndexlist.size()];
			for (int i = 0; i < rowIndexlist.size(); i++) {
				passRowIndices[i] = rowIndexlist.get(i);
			}
			return passRowIndices;
		}
	}

	/**
	 * Swaps two rows by reading both live rows and giving each the other's fseq, updating by
	 * fentryid so the two updates cannot hit each other's row. Example: indices 0 and 3 read fseq
	 * 1 and 4, then the row at 1 gets 4 and the row at 4 gets 1. If only one row is found, only
	 * that row is renumbered.
	 */
	public void swapEntryRow(ICollectionProperty prop, int rowIndex1, int rowIndex2) {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "swapEntryRow")) {
			String readRowSql = String.format("SELECT fentryid, fseq, fdata, fisbatch1, fischanged, fisnew, fisdel "//
					+ " FROM %s  WHERE fpageid = ? and fentrykey = ? and fisdel = ? and fseq in (%s)", //
					getTableName(), "?,?");
			SqlParameter[] readRowParams = new SqlParameter[5];
			readRowParams[0] = new SqlParameter("fpageid", java.sql.Types.VARCHAR, pageId);
			readRowParams[1] = new SqlParameter("fentrykey", java.sql.Types.VARCHAR, prop.getName());
			readRowParams[2] = new SqlParameter("fisdel", java.sql.Types.CHAR, "0");
			readRowParams[3] = new SqlParameter("fseq1", java.sql.Types.INTEGER, (rowIndex1 + 1));
			readRowParams[4] = new SqlParameter("fseq2", java.sql.Types.INTEGER, (rowIndex2 + 1));
			List<TableData> tableDatas = readEntryTableData(readRowSql, readRowParams);
			String updateSeqSql = String.format("UPDATE %s SET fseq = ? "//
					+ " WHERE fpageid = ? and fentrykey = ? and fentryid = ?", getTableName());
			List<Object[]> updateSeqParams = new ArrayList<>(2);
			for (TableData tableData : tableDatas) {
				Integer seq = null;
				if (rowIndex1 == tableData.getSeq() - 1) {
					seq = rowIndex2 + 1;
				}
				else if (rowIndex2 == tableData.getSeq() - 1) {
					seq = rowIndex1 + 1;
				}
				if (seq != null) {
					SqlParameter[] params = new SqlParameter[4];
					params[0] = new SqlParameter("fseq", java.sql.Types.INTEGER, seq);
					params[1] = new SqlParameter("fpageid", java.sql.Types.VARCHAR, pageId);
					params[2] = new SqlParameter("fentrykey", java.sql.Types.VARCHAR, prop.getName());
					// The fentryid type follows isStrPK(), either VARCHAR or BIGINT.
					params[3] = new SqlParameter("fentryid", isStrPK() ? java.sql.Types.VARCHAR : java.sql.Types.BIGINT, tableData.getEntryId());
					updateSeqParams.add(params);
				}
			}

			DBRoute dbroute = new DBRoute(dt.getDBRouteKey());
			try (TXHandle h = TX.requiresNew()) {
				try {
					// Skips the batch when neither row was found.
					if (!updateSeqParams.isEmpty()) {
						DB.executeBatch(dbroute, updateSeqSql, updateSeqParams);
					}
				}
				catch (Throwable e1) {
					h.markRollback();
					throw e1;
				}
			}
		}
	}

	/**
	 * Moves a block of len rows starting at startIndex in three updates in one transaction. The
	 * block's fseq values are negated to park them outside the positive range, the rows between
	 * the block and the target are shifted, and the parked rows are negated back with the offset
	 * moveLen. No statement here checks fisdel, so deleted rows in these ranges move too.
	 */
	public void moveEntryBlockRows(String entryKey, int startIndex, int len, int toIndex) {
		List<SqlAndParams> sqlList = new ArrayList<>(3);
		SqlParameter pageParam = new SqlParameter("fpageid", java.sql.Types.VARCHAR, pageId);
		SqlParameter entryKeyParam = new SqlParameter("fentrykey", java.sql.Types.VARCHAR, entryKey);
		// 先将选中块的序号取反
		String tempSql = String.format("UPDATE %s  SET fseq = (fseq * -1) + ? "//
				+ " WHERE fpageid = ? and fentrykey = ? and fseq >= ? and fseq <= ?", getTableName());
		SqlParameter[] tempParams = new SqlParameter[5];
		// An offset of 0 makes this first pass a pure negation, so fseq 2 and 3 become -2 and -3.
		tempParams[0] = new SqlParameter("len", java.sql.Types.INTEGER, 0);
		tempParams[1] = pageParam;
		tempParams[2] = entryKeyParam;
		tempParams[3] = new SqlParameter("fseq1", java.sql.Types.INTEGER, (startIndex + 1));
		tempParams[4] = new SqlParameter("fseq2", java.sql.Types.INTEGER, (startIndex + len));
		sqlList.add(new SqlAndParams(tempSql, tempParams));
		
		int moveLen = 0;
		// Moving down, rows after the block through toIndex + 1 drop by len. Example: startIndex
		// 1, len 2, toIndex 4 parks 2 and 3 as -2 and -3, moves 4 and 5 to 2 and 3, and moveLen 4
		// - 1 - 2 + 1 = 2 restores the block as 4 and 5.
		if (toIndex > startIndex) {// 选中块向下移动
			String ipSql = String.format("UPDATE %s  SET fseq = fseq + ? "//
					+ " WHERE fpageid = ? and fentrykey = ? and fseq >= ? and fseq <= ?", getTableName());
			SqlParameter[] ipParams = new SqlParameter[5];
			ipParams[0] = new SqlParameter("len", java.sql.Types.INTEGER, -1 * len);
			ipParams[1] = pageParam;
			ipParams[2] = entryKeyParam;
			ipParams[3] = new SqlParameter("fseq1", java.sql.Types.INTEGER, (startIndex + 1 + len));
			ipParams[4] = new SqlParameter("fseq2", java.sql.Types.INTEGER, (toIndex + 1));
			sqlList.add(new SqlAndParams(ipSql, ipParams));
			moveLen = toIndex - startIndex - len + 1;
		}
		else {// 选中块向上移动
			// This branch also runs when toIndex equals startIndex; rows from toIndex + 1 through
			// startIndex gain len, and a parked -s returns as s + toIndex - startIndex, so the
			// block starts at toIndex.
			String toBeforeSql = String.format("UPDATE %s  SET fseq = fseq + ? "//
					+ " WHERE fpageid = ? and fentrykey = ? and fseq >= ? and fseq <= ?", getTableName());
			SqlParameter[] toBeforeParams = new SqlParameter[5];
			toBeforeParams[0] = new SqlParameter("len", java.sql.Types.INTEGER, len);
			toBeforeParams[1] = pageParam;
			toBeforeParams[2] = entryKeyParam;
			toBeforeParams[3] = new SqlParameter("fseq1", java.sql.Types.INTEGER, (toIndex + 1));
			toBeforeParams[4] = new SqlParameter("fseq2", java.sql.Types.INTEGER, (startIndex));
			sqlList.add(new SqlAndParams(toBeforeSql, toBeforeParams));
			moveLen = toIndex - startIndex;
		}
		
		//修补顺序
		String moveSql = String.format("UPDATE %s  SET fseq = (fseq * -1) + ? "//
				+ " WHERE fpageid = ? and fentrykey = ? and fseq >= ? and fseq <= ?", getTableName());
		SqlParameter[] moveParams = new SqlParameter[5];
		moveParams[0] = new SqlParameter("len", java.sql.Types.INTEGER, moveLen);
		moveParams[1] = pageParam;
		moveParams[2] = entryKeyParam;
		// The range is the parked block, -(startIndex + len) to -(startIndex + 1), so only rows
		// negated by the first pass match.
		moveParams[3] = new SqlParameter("fseq1", java.sql.Types.INTEGER, (-1 * (startIndex + len)));
		moveParams[4] = new SqlParameter("fseq2", java.sql.Types.INTEGER, (-1 * (startIndex + 1)));
		sqlList.add(new SqlAndParams(moveSql, moveParams));

		DBRoute dbroute = new DBRoute(dt.getDBRouteKey());
		try (TXHandle h = TX.requiresNew()) {
			try {
				for (SqlAndParams sql : sqlList) {
					sql.execute(dbroute);
				}
			}
			catch (Throwable e1) {
				h.markRollback();
				throw e1;
			}
		}
	}

	/**
	 * Reorders rows in the sequence given by rows, assigning consecutive fseq values from
	 * startRowIndex + 1. Each 0-based value is looked up at rows.get(j) - startRowIndex in the
	 * rows read for the range, so it must fall inside that list or get throws. Example:
	 * startRowIndex 2 and rows [4, 2, 3] give the row at 4 fseq 3, the row at 2 fseq 4 and the row
	 * at 3 fseq 5.
	 */
	public void moveEntryBlockRows(ICollectionProperty prop, List<Integer> rows, int startRowIndex, int endRowIndex) {
		List<TableData> tableDatas = readEntryRows(prop, startRowIndex, endRowIndex);
		String updateSeqSql = String.format("UPDATE %s SET fseq = ? "//
				+ " WHERE fpageid = ? and fentrykey = ? and fentryid = ?", getTableName());
		List<Object[]> updateSeqParams = new ArrayList<>(2);
		for (int i = startRowIndex + 1, j = 0; j < rows.size(); j++) {
			TableData tableData = tableDatas.get(rows.get(j) - startRowIndex);
			if (tableData != null) {
				SqlParameter[] params = new SqlParameter[4];
				params[0] = new SqlParameter("fseq", java.sql.Types.INTEGER, i);
				params[1] = new SqlParameter("fpageid", java.sql.Types.VARCHAR, pageId);
				params[2] = new SqlParameter("fentrykey", java.sql.Types.VARCHAR, prop.getName());
				params[3] = new SqlParameter("fentryid", isStrPK() ? java.sql.Types.VARCHAR : java.sql.Types.BIGINT, tableData.getEntryId());
				updateSeqParams.add(params);
				// i advances only when a row was written, so null entries leave no gap in the
				// numbering.
				i++;
			}
		}

		DBRoute dbroute = new DBRoute(dt.getDBRouteKey());
		try (TXHandle h = TX.requiresNew()) {
			try {
				if (!updateSeqParams.isEmpty()) {
					DB.executeBatch(dbroute, updateSeqSql, updateSeqParams);
				}
			}
			catch (Throwable e1) {
				h.markRollback();
				throw e1;
			}
		}
	}

	/**
	 * Rebuilds the page's table from a loaded entity in a fixed order: the clear statement, then
	 * per entry either a copy plus row updates (paged) or row inserts, then the root row, all run
	 * in one new transaction. In-memory seq values are renumbered from 1 before statements are
	 * built, so the entity and the table start out in agreement.
	 */
	public void initTable(DynamicObject dataEntity) {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "initTable")) {
			createTable();
			List<SqlAndParams> sqlList = new ArrayList<>(8);

			sqlList.add(buildSqlClearTable());

			Object pkValue = dataEntity.getPkValue();
			Date currTime = KDDateUtils.now();
			IDataEntityType dt = dataEntity.getDataEntityType();
			IDataEntityProperty pkProp = dt.getPrimaryKey();
			List<Tuple<ICollectionProperty, Integer>> splitEntrys = new ArrayList<>(1);

			List<ICollectionProperty> properties = dt.getProperties().getCollectionProperties(false);
			for (ICollectionProperty entryProp : properties) {
				if (!isEntryProp(entryProp)) {
					continue;
				}
				IDataEntityProperty entryIdProp = entryProp.getItemType().getPrimaryKey();
				IDataEntityProperty seqProp = entryProp.getItemType().getProperties().get("seq");
				DynamicObjectCollection cols = (DynamicObjectCollection) entryProp.getValueFast(dataEntity);
				// Paged entries record their in-memory row count, and checkAndFixSeqBatch2 later
				// receives count + 1.
				if (isSplitPage(dataEntity, entryProp.getName())) {
					// 分页，将所有当前MainPK的分录内容拷贝到初始表
					splitEntrys.add(new Tuple<>(entryProp, cols.size()));
					// 批量拷贝历史数据
					sqlList.add(buildSqlCopyEntry(entryProp, pkProp, entryIdProp, seqProp, pkValue));

					String sql = null;
					List<Object[]> params = new ArrayList<>(cols.size());
					// 设置分录当前行号
					int seq = 1;
					for (DynamicObject entryRow : cols) {
						if (seqProp != null) {
							seqProp.setValue(entryRow, seq);
							// add稍后统一修正
							seq = seq + 1;
						}

						// Only the last row's SQL text is kept for the batch while parameters are
						// collected per row, so every row must build the same statement.
						SqlAndParams sqlObject = buildSqlInitUpdateEntryRow(entryProp.getName(), entryRow, entryIdProp);
						sql = sqlObject.getSql();
						params.add(sqlObject.getExecuteParams());
					}
					// An empty collection queues nothing, since no SQL text was built for it.
					if (!params.isEmpty()) {
						sqlList.add(new SqlAndParams(sql, params, true));
					}
				}
				else {
					// 不分页
					String sql = null;
					List<Object[]> params = new ArrayList<>(cols.size());
					// 设置行号
					int seq = 1;
					for (DynamicObject entryRow : cols) {
						if (seqProp != null) {
							seqProp.setValue(entryRow, seq);
							seq = seq + 1;
						}

						// Flagged changed, as every later full store does, so the filter and the search
						// in the table test these rows.
						SqlAndParams sqlObject = buildSqlInsertEntryRow(entryProp.getName(), entryRow, entryIdProp, seqProp, true, true, 0, currTime);
						sql = sqlObject.getSql();
						params.add(sqlObject.getExecuteParams());
					}

					if (!params.isEmpty()) {
						sqlList.add(new SqlAndParams(sql, params, true));
					}
				}
			}

			// The root row is queued after all entry statements.
			sqlList.add(buildSqlInsertRoot(dataEntity));

			// Uses the field dt, not the local entity type declared above.
			DBRoute dbroute = new DBRoute(this.dt.getDBRouteKey());
			try (TXHandle h = TX.requiresNew()) {
				try {
					for (SqlAndParams sql : sqlList) {
						sql.execute(dbroute);
					}
					for (Tuple<ICollectionProperty, Integer> entry : splitEntrys) {
						// Runs in the same transaction after every queued statement, so it sees
						// the copied rows and a failure here rolls them back as well.
						checkAndFixSeqBatch2(entry.item1, entry.item2 + 1);
					}
				}
				catch (Throwable e1) {
					h.markRollback();
					throw e1;
				}
			}
		}
	}
	
	/**
	 * Writes the entity's current state back to the page: non-paged entries are reset from their
	 * collections, paged entries have their rows updated, and the root row is updated last, all in
	 * one new transaction.
	 */
	public void updateAll(DynamicObject dataEntity) {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "updateAll")) {
			IDataEntityType dt = dataEntity.getDataEntityType();
			dt.getPrimaryKey();

			List<SqlAndParams> sqlList = new ArrayList<>(8);
			List<ICollectionProperty> properties = dt.getProperties().getCollectionProperties(false);
			for (ICollectionProperty prop : properties) {
				if (!isEntryProp(prop)) {
					continue;
				}

				DynamicObjectCollection cols = (DynamicObjectCollection) prop.getValueFast(dataEntity);
				if (!isSplitPage(dataEntity, prop.getName())) {// 不分页，重置分录
					sqlList.addAll(buildSqlResetEntry(cols));
					continue;
				}
				sqlList.addAll(buildSqlUpdateEntryRows(cols));
			}
			sqlList.add(buildSqlUpdateRoot(dataEntity, pkIsStr));

			DBRoute dbroute = new DBRoute(this.dt.getDBRouteKey());
			try (TXHandle h = TX.requiresNew()) {
				try {
					for (SqlAndParams sql : sqlList) {
						sql.execute(dbroute);
					}
				}
				catch (Throwable e1) {
					h.markRollback();
					throw e1;
				}
			}
		}
	}

	/*
	 * Keeps a per-page cache table of entry rows in step with in-memory form data by turning changes
	 * into batched, parameterised SQL (`SqlAndParams`). Each public method builds its statement list
	 * and runs it on the database route of the main entity type held in `dt`. `updateChanged`,
	 * `updateRows`, `updateRowsFromDb` and `clear` run their list in a new transaction that is rolled
	 * back on any error, while `resetFilterRows` and `filterFromDb` run outside a transaction.
	 * `filterFromDb` only sets `fisfilter` to "1" on matching rows and never clears it, so
	 * `resetFilterRows` must run first or flags from an earlier filter stay set.
	 */

	/**
	 * 更新缓存,持久化变化的根节点和子节点
	 */
	public void updateChanged(DynamicObject rootDataEntity, Map<String, Map<Integer /*rowIndex*/, DynamicObject>> localEntryRows) {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "updateChanged")) {
			// The root's own type, used to find entry properties and the root key type; the route
			// below still comes from the field `dt`.
			IDataEntityType dt = rootDataEntity.getDataEntityType();
			List<SqlAndParams> sqlList = new ArrayList<>(8);
			// Each key must name a collection property of the root; its value maps row index to
			// the in-memory entry row.
			for (Map.Entry<String, Map<Integer, DynamicObject>> localEntryItem : localEntryRows.entrySet()) {
				//子实体表
				ICollectionProperty prop = (ICollectionProperty) dt.getProperties().get((localEntryItem.getKey()));
				IDataEntityType entryType = prop.getItemType();
				IDataEntityProperty entryIdProp = entryType.getPrimaryKey();
				// The entry's `seq` property goes both to the change check and to the row SQL
				// builder.
				IDataEntityProperty seqProp = entryType.getProperties().get("seq");
				//子实体变化的数据
				Map<Integer /*rowIndex*/, DynamicObject> mapRows = localEntryItem.getValue();
				String updateEntrySql = null;
				List<Object[]> updateEntryParams = new ArrayList<>(mapRows.size());
				for (Map.Entry<Integer, DynamicObject> entryRowItem : mapRows.entrySet()) {
					DynamicObject entryRow = entryRowItem.getValue();
					//只需要处理变化的数据
					if(!isEntryRowChanged(entryRow, seqProp)) continue;
					// The last argument is true here and false in `updateRowsFromDb`.
					SqlAndParams sql = buildSqlUpdateEntryRow(prop.getName(), entryRow, entryIdProp, seqProp, true);
					// Only the last row's SQL text is kept, and every row's parameters are batched
					// under it, so all rows of one entry share one statement.
					updateEntrySql = sql.getSql();
					updateEntryParams.add(sql.getExecuteParams());
				}
				// An entry with no changed rows adds no statement.
				if (!updateEntryParams.isEmpty()) {
					sqlList.add(new SqlAndParams(updateEntrySql, updateEntryParams, true));
				}
			}

			// The root row is written only when it has dirty fields; if only entry rows were
			// edited, only entry batches run.
			if (rootDataEntity != null && rootDataEntity.getLastDirty().length() > 0) {
				//根据主键类型判断单据ID是否为字符串
				boolean billIdIsStr = dt.getPrimaryKey() instanceof VarcharProp;
				sqlList.add(buildSqlUpdateRoot(rootDataEntity, billIdIsStr));
			}
			DBRoute dbroute = new DBRoute(this.dt.getDBRouteKey());
			// `requiresNew` commits apart from any caller transaction; any `Throwable` marks
			// rollback and is rethrown, so no batch of this call persists.
			try (TXHandle txHandle = TX.requiresNew()) {
				try {
					for (SqlAndParams sql : sqlList) {
						//同一个路由，其实可以放在同一个事务中(requiresNew无法做到)
						sql.execute(dbroute);
					}
				} catch (Throwable err) {
					txHandle.markRollback();
					throw err;
				}
			}
		}
	}

	public void updateRows(DynamicObjectCollection entryRows) {
		try  (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "updateRows")) {
			String entryKey = entryRows.getDynamicObjectType().getName();
			DynamicObject root = entryRows.getRootEntity();
			List<SqlAndParams> sqlList = null;
			// An entry that is not split into pages is rewritten from the whole collection; a
			// paged entry has its rows updated instead.
			if(!isSplitPage(root, entryKey)) {
				//不分页时，直接重置分录数据
				sqlList = buildSqlResetEntry(entryRows);
			} else {
				sqlList = buildSqlUpdateEntryRows(entryRows);
			}
			DBRoute dbroute = new DBRoute(dt.getDBRouteKey());
			//不管什么样的事务级别，都新建事务
			try (TXHandle txHandle = TX.requiresNew()) {
				try {
					for (SqlAndParams sql : sqlList) {
						//同一个路由，其实可以放在同一个事务中(requiresNew无法做到)
						sql.execute(dbroute);
					}
				} catch (Throwable err) {
					txHandle.markRollback();
					throw err;
				}
			}
		}
	}

	/**
	 * Every given row is written, with no change check, as one batch under the last row's SQL
	 * text.
	 */
	public void updateRowsFromDb(ICollectionProperty prop, DynamicObject[] entryRows) {
		try  (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "updateRowsFromDb")) {
			List<SqlAndParams> sqlList = new ArrayList<>(8);
			//子实体表
			IDataEntityType entryType = prop.getItemType();
			IDataEntityProperty entryIdProp = entryType.getPrimaryKey();
			IDataEntityProperty seqProp = entryType.getProperties().get("seq");
			String updateEntrySql = null;
			List<Object[]> updateEntryParams = new ArrayList<>(entryRows.length);
			for (DynamicObject entryRow : entryRows) {
				SqlAndParams sql = buildSqlUpdateEntryRow(prop.getName(), entryRow, entryIdProp, seqProp, false);
				updateEntrySql = sql.getSql();
				updateEntryParams.add(sql.getExecuteParams());
			}
			if (!updateEntryParams.isEmpty()) {
				sqlList.add(new SqlAndParams(updateEntrySql, updateEntryParams, true));
			}
			DBRoute dbroute = new DBRoute(dt.getDBRouteKey());
			//不管什么样的事务级别，都新建事务
			try (TXHandle txHandle = TX.requiresNew()) {
				try {
					for (SqlAndParams sql : sqlList) {
						//同一个路由，其实可以放在同一个事务中(requiresNew无法做到)
						sql.execute(dbroute);
					}
				} catch (Throwable err) {
					txHandle.markRollback();
					throw err;
				}
			}
		}
	}

	/**
	 * Clears the table and then expired data, both in one new transaction, so either both take
	 * effect or neither does.
	 */
	public void clear() {
		try  (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "clear")) {
			List<SqlAndParams> sqlList = new ArrayList<>(2);
			sqlList.add(buildSqlClearTable());
			sqlList.add(buildSqlClearExpireData());
			DBRoute dbroute = new DBRoute(dt.getDBRouteKey());
			//不管什么样的事务级别，都新建事务
			try (TXHandle txHandle = TX.requiresNew()) {
				try {
					for (SqlAndParams sql : sqlList) {
						//同一个路由，其实可以放在同一个事务中(requiresNew无法做到)
						sql.execute(dbroute);
					}
				} catch (Throwable err) {
					txHandle.markRollback();
					throw err;
				}
			}
		}
	}

	/**
	 * 当过滤或排序触发时，把分录行的“是否选中”字段和过滤序号重置为0
	 */
	public void resetFilterRows(EntryProp prop) {
		try  (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "resetFilterRows")) {
			span.addTag(SPAN_DT_NAME, dt.getName() + "." + span.getName());
			// Resets the flag to "0" and the filter sequence to 0 for every row of this page and
			// entry.
			String updateSql = String.format("UPDATE %s  SET fisfilter = ?, ffilterseq = ?  WHERE fpageid = ? and fentrykey = ?",  getTableName());
			SqlParameter[] updateParams = new SqlParameter[4];
			updateParams[0] = new SqlParameter("fisfilter", Types.CHAR, "0");
			updateParams[1] = new SqlParameter("ffilterseq", Types.INTEGER, 0);
			updateParams[2] = new SqlParameter("fpageid", Types.VARCHAR, pageId);
			updateParams[3] = new SqlParameter("fentrykey", Types.VARCHAR, prop.getName());
			// `notSupported` runs the update outside any caller transaction.
			try (TXHandle txHandle = TX.notSupported()) {
				DB.execute(new DBRoute(dt.getDBRouteKey()), updateSql, updateParams);
			}
		}
	}

	//过滤或排序，其实就是批量更新
	public void filterFromDb(EntryProp prop, Object pkValue, EntryQueryParser parser) {
		try  (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "filterFromDb")) {
			//step 1 **过滤所有分录**，并拿到ID顺序(order by)
			String orderBySeq = prop.getName() + ".seq";
			// The entry id is the first column (`f0`), which the later `row.getString(0)` and
			// `row.getLong(0)` rely on.
			String selectFields = prop.getName() + ".id as f0, " + orderBySeq;
			String selectOrderFields = parser.getOrderFields();
			if (StringUtils.isNotBlank(selectOrderFields)) {
				selectFields = selectFields + ", " + selectOrderFields;
			}
			//如果存在排序子表，使用order by排序子表
			String orderBy = orderBySeq;
			// A sort sub-table ordering, when present, comes before `seq`, so `seq` only breaks
			// ties.
			if (StringUtils.isNotBlank(parser.getOrderByDbTable())) {
				orderBy = parser.getOrderByDbTable() + ", " + orderBySeq;
			}
			// Limits the query to the one bill `pkValue`; the parser's filter is ANDed in only
			// when it has a formula.
			QFilter filter = new QFilter("id", "=", pkValue);
			if (StringUtils.isNotBlank(parser.getFormula())) {
				filter.and(parser.getQFilter());
			}
			//**过滤**，同时保存**最多3个**排序字段值
			String updateSql = null;
			int paramCount = 0;
			// Picks the statement with one `forder` column per sort field, so `paramCount` is 4
			// plus the number of sort fields.
			if (parser.getSortFields().isEmpty()) {
				//当排序字段为空时，分录行设置为选中
				updateSql = String.format("UPDATE %s  SET fisfilter = ?  WHERE fpageid = ? and fentrykey = ? and  fentryid = ?",  getTableName());
				paramCount = 4;
			} else if (parser.getSortFields().size() == 1) {
				updateSql = String.format("UPDATE %s  SET fisfilter = ?, forder1 = ?  WHERE fpageid = ? and fentrykey = ? and  fentryid = ?",  getTableName());
				paramCount = 5;
			} else if (parser.getSortFields().size() == 2) {
				updateSql = String.format("UPDATE %s  SET fisfilter = ?, forder1 = ?, forder2 = ?  WHERE fpageid = ? and fentrykey = ? and  fentryid = ?",  getTableName());
				paramCount = 6;
			} else if (parser.getSortFields().size() == 3) {
				updateSql = String.format("UPDATE %s  SET fisfilter = ?, forder1 = ?, forder2 = ?, forder3 = ?   WHERE fpageid = ? and fentrykey = ? and  fentryid = ?",  getTableName());
				paramCount = 7;
			}
			List<SqlAndParams> sqlList = new ArrayList<>(10);
			List<Object[]> updateParams = new ArrayList<>(BATCH_SIZE);
			SqlParameter isFilterParam = new SqlParameter("fisfilter", Types.CHAR, "1");
			SqlParameter pageParam = new SqlParameter("fpageid", Types.VARCHAR, pageId);
			SqlParameter entryKeyParam = new SqlParameter("fentrykey", Types.VARCHAR, prop.getName());
			ORM orm = ORM.create();
			DBRoute dbRoute = new DBRoute(dt.getDBRouteKey());
			int rowCount = 0;
			try (DataSet dataSet = orm.queryDataSet(this.getClass().getName() + ".filterEntry", dt.getName(), selectFields, new QFilter[] {filter}, orderBy, parser.getTop())) {
				while (dataSet.hasNext()) {
					Row row = dataSet.next();
					rowCount++;
					//过滤行，都设置为选中
					SqlParameter[] params = new SqlParameter[paramCount];
					params[0] = isFilterParam;
					// Fills slots 1 up to the sort-field count; sort values are sent as nvarchar
					// through `formatValue`.
					for(int i = 1; i <= 3; i ++) {
						if(i <= parser.getSortFields().size()) {
							TCacheSortField sortField = parser.sortFields.get(i - 1);
							params[i] = new SqlParameter(sortField.getAlias(), Types.NVARCHAR, sortField.formatValue(row));
						}
					}
					params[paramCount - 3] = pageParam;
					params[paramCount - 2] = entryKeyParam;
					// The entry id is bound as varchar or bigint to match the key type.
					if (this.isStrPK()) {
						params[paramCount - 1] = new SqlParameter("fentryid", Types.VARCHAR, row.getString(0));
					} else {
						params[paramCount - 1] = new SqlParameter("fentryid", Types.BIGINT, row.getLong(0));
					}
					updateParams.add(params);
					// Flushes a batch at 5000 rows; for example, 12000 matching rows give batches
					// of 5000, 5000 and 2000.
					if (updateParams.size() >= BATCH_SIZE) {
						sqlList.add(new SqlAndParams(updateSql, updateParams, true));
						updateParams = new ArrayList<>(BATCH_SIZE);
					}
				}
			}
			if (!updateParams.isEmpty()) {
				sqlList.add(new SqlAndParams(updateSql, updateParams, true));
				updateParams = null;
			}
			// Each batch runs in its own `notSupported` scope, so batches already run stay applied
			// if a later one fails.
			for (SqlAndParams sql : sqlList) {
				try (TXHandle txHandle = TX.notSupported()) {
					sql.execute(dbRoute);
				}
			}
			// Query details, matched row count and batch sizes are tagged only for realtime spans.
			if(span.isRealtime()) {
				span.addLocaleTag(SPAN_DT_NAME, dt.getName() + "." + prop.getName());
				span.addLocaleTag("select", selectFields);
				span.addLocaleTag(SPAN_FILTER, filter);
				span.addLocaleTag(SPAN_ORDERBY, orderBy);
				span.addLocaleTag(SPAN_TOP, parser.getTop());
				span.addLocaleTag(SPAN_PASS_ROWS, rowCount);
				for(int i = 0; i < sqlList.size(); i ++) {
					span.addLocaleTag(SPAN_BATCH_SIZE + i, sqlList.get(i).batchExecuteParams.size());
				}
			}
		}
	}

	/*
	 * Keeps filter and sort state for entry rows cached in a database table, where each row is keyed
	 * by page id, entry key and entry id and carries its original 1-based fseq. filterFromTemp
	 * deserializes the cached rows, evaluates the filter formula on each, and writes fisfilter plus up
	 * to three sort values. sortFilterRows then gives consecutive ffilterseq numbers to the passing
	 * rows in sort order. The read methods use ffilterseq to page through the filtered view and to map
	 * between zero-based row indexes and the two sequences, so they see a filtered order only after
	 * both writers have run for the same page and entry.
	 *
	 * Every method opens an EntityTraceSpan in try-with-resources and builds trace tags only when the
	 * span is realtime.
	 */

	// 按过滤条件计算临时表中各行的过滤标记与排序值，并回写临时表
	public void filterFromTemp(EntryProp prop, EntryQueryParser parser) {
		// 从临时表读取行数据
		try (EntityTraceSpan ts = EntityTracer.create(TYPE_NAME, "filterFromTemp")) {
			// Rows whose data string is blank are dropped here, so they are never updated and keep
			// whatever fisfilter and order values they already had.
			List<TableData> tableDatas = readChangedTableData(prop.getName(), parser);
			List<String> strRows = new ArrayList<>(tableDatas.size());
			for (TableData tableData : tableDatas) {
				if (StringUtils.isNotBlank(tableData.getData())) {
					strRows.add(tableData.getData());
				}
			}
			DataEntityDeserializerOption option = new DataEntityDeserializerOption();
			// Deserializing with entity state keeps each row's state information on the objects
			// handed to the formula.
			option.setIncludeDataEntityState(true);
			List<DynamicObject> rowsFromTable = new ArrayList<>(strRows.size());
			DataEntitySerializer.deserializerFromListString(rowsFromTable, prop.getItemType(),
					strRows.toArray(new String[strRows.size()]), option);

			refProvide.fillReferenceData(rowsFromTable.toArray(), prop.getItemType());
			String updateSql = null;
			int paramCount = 0;
			// The SET clause grows with the number of sort fields, up to three order columns;
			// paramCount is that number plus the flag and the three WHERE keys, e.g. two sort
			// fields give 1 + 2 + 3 = 6.
			if (parser.getSortFields().isEmpty()) {
				updateSql = String.format(
						"UPDATE %s  SET fisfilter = ?"
								+ "  WHERE fpageid = ? and fentrykey = ? and  fentryid = ?",
						getTableName());
				paramCount = 4;
			} else if (parser.getSortFields().size() == 1) {
				updateSql = String.format(
						"UPDATE %s  SET fisfilter = ?, forder1 = ?"
								+ "  WHERE fpageid = ? and fentrykey = ? and  fentryid = ?",
						getTableName());
				paramCount = 5;
			} else if (parser.getSortFields().size() == 2) {
				updateSql = String.format(
						"UPDATE %s  SET fisfilter = ?, forder1 = ?, forder2 = ?"
								+ "  WHERE fpageid = ? and fentrykey = ? and  fentryid = ?",
						getTableName());
				paramCount = 6;
			} else if (parser.getSortFields().size() == 3) {
				updateSql = String.format(
						"UPDATE %s  SET fisfilter = ?, forder1 = ?, forder2 = ?, forder3 = ?  " + " WHERE fpageid = ? and fentrykey = ? and  fentryid = ?",
						getTableName());
				paramCount = 7;
			}
			// 批量执行Sql
			List<SqlAndParams> sqlList = new ArrayList<>(10);
			List<Object[]> updateParams = new ArrayList<>(BATCH_SIZE);
			// These parameter objects are shared by every row because their values never change;
			// only the sort values and the entry id are built per row.
			SqlParameter filterPassParam = new SqlParameter("fisfilter", Types.CHAR, "1");
			SqlParameter filterFailParam = new SqlParameter("fisfilter", Types.CHAR, "0");
			SqlParameter pageParam = new SqlParameter("fpageid", Types.VARCHAR, pageId);
			SqlParameter entryKeyParam = new SqlParameter("fentrykey", Types.VARCHAR, prop.getName());
			RowDataModel rowDataModel = new RowDataModel(prop.getName(), dt);
			ExpressionParameter expressionParameter = new ExpressionParameter(parser.getFormula(), rowDataModel);
			// The formula is parsed once before the loop, and a parse error stops the whole
			// operation before any row is written.
			if (StringUtils.isNotBlank(expressionParameter.getBOSExpression().getErrMessage())) {
				if (ts.isRealtime()) {
					ts.addTag("ExpressionErrMessage", expressionParameter.getBOSExpression().getErrMessage());
				}
				throw new KDBizException(ResManager.loadKDString("过滤值中含有特殊字符，无法解析，请重新输入。",
								"ModelDataTable_0", BOS_ENTITY_CORE));
			}
			boolean isPass = false;
			int rowCount = 0;
			for (DynamicObject entryRow : rowsFromTable) {
				expressionParameter.setActiveRow(entryRow);
				isPass = false;
				// A blank formula means no filter, so every row passes; otherwise a null or false
				// result marks the row as failing.
				if (StringUtils.isBlank(parser.getFormula())) {
					isPass = true;
				} else {
					Object expValue = CalcExprParser.getExpressionValue(expressionParameter);
					if (expValue != null && (boolean) expValue) {
						isPass = true;
					}
				}
				if (isPass) {
					rowCount++;
				}
				// Index 0 holds the flag, indexes 1 up to the sort-field count hold formatted sort
				// values, and the last three hold page id, entry key and entry id, matching the
				// placeholder order in updateSql.
				SqlParameter[] params = new SqlParameter[paramCount];
				params[0] = isPass ? filterPassParam : filterFailParam;
				for (int i = 1; i <= 3; i++) {
					if (i <= parser.getSortFields().size()) {
						TCacheSortField sortField = parser.getSortFields().get(i - 1);
						params[i] = new SqlParameter(sortField.getAlias(), Types.NVARCHAR, sortField.formatValue(entryRow));
					}
				}
				params[paramCount - 3] = pageParam;
				params[paramCount - 2] = entryKeyParam;
				// The entry id type follows isStrPK, VARCHAR for string keys and BIGINT otherwise,
				// to match the fentryid column.
				params[paramCount - 1] = new SqlParameter("fentryid", isStrPK() ? Types.VARCHAR : Types.BIGINT, entryRow.getPkValue());
				updateParams.add(params);
				// Parameters are cut into batches of 5000, so 12000 rows give batches of 5000,
				// 5000 and 2000.
				if (updateParams.size() >= BATCH_SIZE) {
					sqlList.add(new SqlAndParams(updateSql, updateParams, true));
					updateParams = new ArrayList<>(BATCH_SIZE);
				}
			}
			if (!updateParams.isEmpty()) {
				sqlList.add(new SqlAndParams(updateSql, updateParams, true));
			}
			DBRoute dbRoute = new DBRoute(dt.getDBRouteKey());
			for (SqlAndParams sql : sqlList) {
				// Each batch is executed inside its own TX.notSupported handle, which is closed
				// right after that batch.
				try (TXHandle h = TX.notSupported()) {
					sql.execute(dbRoute);
				}
			}
			if (ts.isRealtime()) {
				ts.addLocaleTag(SPAN_DT_NAME, dt.getName() + "." + prop.getName());
				ts.addLocaleTag(SPAN_FILTER, parser.getFormula());
				ts.addLocaleTag(SPAN_ORDERBY, parser.getOrderByDbTable());
				ts.addLocaleTag(SPAN_SCAN_ROWS, rowsFromTable.size());
				ts.addLocaleTag(SPAN_PASS_ROWS, rowCount);
				// One batchsize tag per batch records how many rows that batch updated.
				for (int i = 0; i < sqlList.size(); i++) {
					ts.addLocaleTag(SPAN_BATCH_SIZE + i, sqlList.get(i).batchExecuteParams.size());
				}
			}
		}
	}

	public void sortFilterRows(EntryProp prop, EntryQueryParser parser) {
		try (EntityTraceSpan ts = EntityTracer.create(TYPE_NAME, "sortFilterRows")) {
			DBRoute dbRoute = new DBRoute(dt.getDBRouteKey());
			// 数据库排序字段
			String orderby = parser.getOrderByTampTable();
			// fseq is always appended as the last ordering key, so rows with equal sort values
			// keep their original order and the numbering is repeatable.
			if (StringUtils.isBlank(orderby)) {
				orderby = "fseq";
			} else {
				orderby += ", " + "fseq";
			}
			// 批量执行Sql
			SqlParameter pageParam = new SqlParameter("fpageid", Types.VARCHAR, pageId);
			SqlParameter entryKeyParam = new SqlParameter("fentrykey", Types.VARCHAR, prop.getName());
			// Only rows that passed the filter, are not deleted and still have ffilterseq 0 are
			// selected; once a batch is numbered it no longer matches, so each query returns the
			// next 5000 unnumbered rows.
			String selectRowSql = String.format("SELECT TOP %s fentryid " + " FROM %s "
					+ " WHERE fpageid = ? and fentrykey = ? and fisdel = ? and fisfilter = ? and ffilterseq = ? " + " ORDER BY %s",
					BATCH_SIZE, getTableName(), orderby);
			SqlParameter[] selectRowParams = new SqlParameter[] { pageParam, entryKeyParam,
					new SqlParameter("fisdel", Types.CHAR, "0"), new SqlParameter("fisfilter", Types.CHAR, "1"),
					new SqlParameter("ffilterseq", Types.INTEGER, 0)};
			List<SqlAndParams> sqlList = new ArrayList<>(10);
			String updateRowSql = String.format(
					"UPDATE %s " + " SET ffilterseq = ? " + " WHERE fpageid = ? and fentrykey = ? and fentryid = ? ",
					getTableName());
			// seq is the next ffilterseq to assign, starting at 1; index counts query rounds and
			// is bounded by the entry's total row count.
			int seq = 1;
			int index = 0;
			int rowCount = readEntryRowCount(prop.getName());
			// The loop ends when no unnumbered rows remain, after rowCount rounds, or once seq
			// passes parser.getTop(); the top check is made per batch, so with top 100 the first
			// round still numbers up to 5000 rows.
			while (index < rowCount && seq <= parser.getTop()) {
				index++;
				List<Object> entryIds = DB.query(dbRoute, selectRowSql, selectRowParams, new ResultSetHandler<List<Object>>() {
					@Override
					public List<Object> handle(ResultSet resultSet) throws Exception {
						List<Object> list = new ArrayList<>(BATCH_SIZE);
						while (resultSet.next()) {
							list.add(isStrPK() ? resultSet.getString(1) : resultSet.getLong(1));
						}
						return list;
					}
				});
				if (entryIds.isEmpty())
					break;
				List<Object[]> updateRowParams = new ArrayList<>(entryIds.size());
				for (Object entryId : entryIds) {
					SqlParameter[] params = new SqlParameter[4];
					params[0] = new SqlParameter("ffilterseq", Types.INTEGER, seq);
					params[1] = pageParam;
					params[2] = entryKeyParam;
					params[3] = new SqlParameter("fentryid", isStrPK() ? Types.VARCHAR : Types.BIGINT, entryId);
					updateRowParams.add(params);
					seq++;
				}
				// Each batch is written before the next select, which relies on the rows already
				// numbered no longer having ffilterseq 0.
				try (TXHandle h = TX.notSupported()) {
					// 批量回写过滤后的行序号
					DB.executeBatch(dbRoute, updateRowSql, updateRowParams);
				}
				// Here sqlList only feeds the batchsize trace tags; the updates have already been
				// executed.
				sqlList.add(new SqlAndParams(updateRowSql, updateRowParams, true));
			}
			if (ts.isRealtime()) {
				ts.addLocaleTag(SPAN_DT_NAME, dt.getName() + "." + prop.getName());
				ts.addLocaleTag(SPAN_ORDERBY, orderby);
				ts.addLocaleTag(SPAN_TOP, parser.getTop());
				// seq - 1 is the number of rows that received an ffilterseq.
				ts.addLocaleTag(SPAN_PASS_ROWS, seq - 1);
				for (int i = 0; i < sqlList.size(); i++) {
					ts.addLocaleTag(SPAN_BATCH_SIZE + i, sqlList.get(i).batchExecuteParams.size());
				}
			}
		}
	}
	
	// Returns the highest ffilterseq among non-deleted passing rows, or 0 when there are none;
	// since sortFilterRows numbers from 1 without gaps, this equals how many rows it numbered.
	public int readFilterEntryRowCount(String entryKey) {
		try (EntityTraceSpan ts = EntityTracer.create(TYPE_NAME, "readFilterEntryRowCount")) {
			String selectSql = String.format("SELECT TOP 1 ffilterseq FROM %s "
					+ " WHERE fpageid = ? and fentrykey = ? and fisdel = ? and fisfilter = ? "
					+ " ORDER BY ffilterseq desc", getTableName());
			SqlParameter[] selectParams = new SqlParameter[4];
			selectParams[0] = new SqlParameter("fpageid", Types.VARCHAR, pageId);
			selectParams[1] = new SqlParameter("fentrykey", Types.VARCHAR, entryKey);
			selectParams[2] = new SqlParameter("fisdel", Types.CHAR, "0");
			selectParams[3] = new SqlParameter("fisfilter", Types.CHAR, "1");

			return DB.query(new DBRoute(dt.getDBRouteKey()), selectSql, selectParams, new ResultSetHandler<Integer>() {
				@Override
				public Integer handle(ResultSet resultSet) throws Exception {
					if (resultSet.next()) {
						return resultSet.getInt(1);
					}
					return 0;
				}
			});
		}
	}
	
	// startRowIndex endRowIndex 是Seq
	public List<TableData> readFilterEntryRows(ICollectionProperty prop, int startRowIndex, int endRowIndex) {
		try (EntityTraceSpan ts = EntityTracer.create(TYPE_NAME, "readFilterEntryRows")) {
			boolean entryIdIsStr = prop.getItemType().getPrimaryKey() instanceof VarcharProp;
			String sql = String.format("SELECT fentryid, fseq, fdata, fisbatch1, fischanged, fisnew, fisdel"
					+ "   FROM %s "
					+ " WHERE fpageid = ? and fentrykey = ? and ffilterseq >= ? and ffilterseq < ? and fisdel = ? "
					+ " ORDER BY ffilterseq asc", getTableName());
			SqlParameter[] params = new SqlParameter[5];
			params[0] = new SqlParameter("fpageid", Types.VARCHAR, pageId);
			params[1] = new SqlParameter("fentrykey", Types.VARCHAR, prop.getName());
			// The indexes are zero-based and the range is half-open; adding 1 maps them onto
			// 1-based ffilterseq, so 0 and 50 read ffilterseq 1 through 50 in filtered order.
			params[2] = new SqlParameter("fseq1", Types.INTEGER, startRowIndex + 1);
			params[3] = new SqlParameter("fseq2", Types.INTEGER, endRowIndex + 1);
			params[4] = new SqlParameter("fisdel", Types.CHAR, "0");
			return readEntryTableData(sql, params);
		}
	}
	
	/**
	 * 读取过滤、排序后的指定范围所有行原始seq
	 * @param startRowIndex rowIndex
	 * @param endRowIndex rowIndex
	 */
	public List<Integer> readFilterEntryRowKeys(String entryKey, int startRowIndex, int endRowIndex){
		try (EntityTraceSpan ts = EntityTracer.create(TYPE_NAME, "readFilterEntryRowKeys")) {
			SqlParameter[] params = new SqlParameter[5];
			params[0] = new SqlParameter("fpageid", Types.VARCHAR, pageId);
			params[1] = new SqlParameter("fentrykey", Types.VARCHAR, entryKey);
			// Same half-open mapping as readFilterEntryRows: indexes 10 and 20 select ffilterseq
			// 11 through 20.
			params[2] = new SqlParameter("fseq1", Types.INTEGER, startRowIndex + 1);
			params[3] = new SqlParameter("fseq2", Types.INTEGER, endRowIndex + 1);
			params[4] = new SqlParameter("fisdel", Types.CHAR, "0");
			// 查询过滤排序后的所有行序号
			String selSeqSql = String.format("SELECT fseq " + "  FROM %s "
					+ " WHERE fpageid = ? and fentrykey = ? and ffilterseq >= ? and ffilterseq < ? and fisdel = ? "
					+ " ORDER BY ffilterseq asc", getTableName());
			return DB.query(new DBRoute(dt.getDBRouteKey()), selSeqSql, params, new ResultSetHandler<List<Integer>>() {
				@Override
				public List<Integer> handle(ResultSet resultSet) throws Exception {
					List<Integer> list = new ArrayList<>(endRowIndex - startRowIndex);
					while (resultSet.next()) {
						// getInt returns 0 for SQL NULL, so a missing fseq is dropped by the > 0
						// check.
						Integer seq = resultSet.getInt(1);
						if (seq != null && seq > 0) {
							// Subtracting 1 turns the stored 1-based fseq back into a zero-based
							// row index, and the list stays in filtered order.
							list.add(seq - 1);
						}
					}
					return list;
				}
			});
		}
	}
	
	/**
	 * 根据seq读取过滤后seq
	 */
	public List<Integer> readFilterSeqByRowKeys(String entryKey, int[] rowIndexs) {
		try (EntityTraceSpan ts = EntityTracer.create(TYPE_NAME, "readFilterSeqByRowKeys")) {
			String[] seqArray = new String[rowIndexs.length];
			List<SqlParameter> selSeqParams = new ArrayList<>(rowIndexs.length + 3);
			selSeqParams.add(new SqlParameter("fpageid", Types.VARCHAR, pageId));
			selSeqParams.add(new SqlParameter("fentrykey", Types.VARCHAR, entryKey));
			selSeqParams.add(new SqlParameter("fisdel", Types.CHAR, "0"));
			// Each zero-based index becomes one placeholder and one fseq parameter after the three
			// fixed ones, so indexes 4 and 9 bind fseq 5 and 10 into "in (?,?)".
			for (int i = 0; i < rowIndexs.length; i++) {
				seqArray[i] = "?";
				selSeqParams.add(new SqlParameter("fseq" + i, Types.INTEGER, (rowIndexs[i] + 1)));
			}
			// Results come back ordered by ffilterseq, not in the order of rowIndexs.
			String selSeqSql = String.format("SELECT ffilterseq "
					+ " FROM %s " + " WHERE fpageid = ? and fentrykey = ? and fisdel = ? and fseq in (%s)"
					+ " order by ffilterseq ", getTableName(), StringUtils.join(seqArray, ","));

			return DB.query(new DBRoute(dt.getDBRouteKey()), selSeqSql, selSeqParams.toArray(new SqlParameter[0]),
					new ResultSetHandler<List<Integer>>() {
						@Override
						public List<Integer> handle(ResultSet resultSet) throws Exception {
							List<Integer> list = new ArrayList<>(rowIndexs.length);
							while (resultSet.next()) {
								Integer filterSeq = resultSet.getInt(1);
								// Rows with ffilterseq 0, meaning filtered out or not yet
								// numbered, are left out, so the list can be shorter than
								// rowIndexs; the values stay 1-based.
								if (filterSeq != null && filterSeq > 0) {
									list.add(filterSeq);
								}
							}
							return list;
						}
					});
		}
	}
	
	/**
	 * 根据seq读取排序后seq
	 */
	public List<Integer> readFilterSortByRowKeys(String entryKey, int[] rowIndexs) {
		try (EntityTraceSpan ts = EntityTracer.create(TYPE_NAME, "readFilterSortByRowKeys")) {
			String[] seqArray = new String[rowIndexs.length];
			List<SqlParameter> selSeqParams = new ArrayList<>(rowIndexs.length + 3);
			selSeqParams.add(new SqlParameter("fpageid", Types.VARCHAR, pageId));
			selSeqParams.add(new SqlParameter("fentrykey", Types.VARCHAR, entryKey));
			selSeqParams.add(new SqlParameter("fisdel", Types.CHAR, "0"));
			for (int i = 0; i < rowIndexs.length; i++) {
				seqArray[i] = "?";
				selSeqParams.add(new SqlParameter("fseq" + i, Types.INTEGER, (rowIndexs[i] + 1)));
			}
			// Unlike readFilterSeqByRowKeys this returns the rows' own fseq, reordered into
			// filtered sort order; rows with ffilterseq 0 are not excluded and sort ahead of the
			// numbered ones.
			String selSeqSql = String.format("SELECT fseq "
					+ " FROM %s " + " WHERE fpageid = ? and fentrykey = ? and fisdel = ? and fseq in (%s)"
					+ " order by ffilterseq ", getTableName(), StringUtils.join(seqArray, ","));

			return DB.query(new DBRoute(dt.getDBRouteKey()), selSeqSql, selSeqParams.toArray(new SqlParameter[0]),
					new ResultSetHandler<List<Integer>>() {
						@Override
						public List<Integer> handle(ResultSet resultSet) throws Exception {
							List<Integer> list = new ArrayList<>(rowIndexs.length);
							while (resultSet.next()) {
								Integer seq = resultSet.getInt(1);
								// The values kept are 1-based fseq, not converted back to
								// zero-based indexes, and a row whose fseq reads as 0 is dropped.
								if (seq != null && seq > 0) {
									list.add(seq);
								}
							}
							return list;
						}
					});
		}
	}

	/*
	 * Keeps one page's working copy of an entity's rows in a database table, scoped by the page id in
	 * pageId and routed by the entity type in dt, and builds or runs the SQL that maintains it.
	 * createTable makes the table and its composite index on first use, or otherwise widens fpageid
	 * and adds fsearchfield in place. checkAndFixSeqBatch2 reads an entry's rows, renumbers them in
	 * memory through resortEntrySeq, and writes back only the changed numbers in one transaction.
	 * checkEntryDelRows confirms that rows the caller has dropped are flagged in fisdel. The buildSql
	 * helpers return statements that the caller runs.
	 *
	 * Every statement here is filtered by pageId, and dt supplies both the database route key and the
	 * entity name, so the two fields must be set before any method runs.
	 */

	/**
	 * Pairs a row's entry id with its sequence number and keeps the value it was read with, so
	 * callers can renumber freely and then write back only the rows that moved.
	 */
	public static class RowSeq {

		private Object entryId;

		private int oldSeq;

		private int seq;

		public RowSeq(Object entryId, int seq) {
			this.entryId = entryId;
			// oldSeq is fixed at construction and never changes afterwards, so isSeqChanged
			// compares the current number against the number as it was loaded.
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
	 * Renumbers one entry's non-batch rows so they form an unbroken run from startSeq, and returns
	 * true unless the query or an update throws.
	 */
	protected boolean checkAndFixSeqBatch2(final ICollectionProperty prop, final int startSeq) throws KDException {

		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "checkAndFixEntrySeq")) {
			//查询当前分录下，所有行
			DBRoute dbRoute = new DBRoute(dt.getDBRouteKey());
			// Only rows with fisbatch1 = '0' are read, so the numbers of other rows are neither
			// checked nor counted toward the expected range.
			final String sql = String.format(
					"SELECT fentryid, fseq from %s "
					+ " WHERE fpageid = ? and fentrykey = ? and fisbatch1 = ? ", 
					getTableName());
			SqlParameter[] executeParam = new SqlParameter[] { 
					new SqlParameter("fpageid", java.sql.Types.VARCHAR, pageId) 
					,new SqlParameter("fentrykey", java.sql.Types.VARCHAR, prop.getName())
					,new SqlParameter("fisbatch1", java.sql.Types.CHAR, "0")
			};

			List<RowSeq> rows = DB.query(dbRoute, sql, executeParam, new ResultSetHandler<List<RowSeq>>() {
				@Override
				public List<RowSeq> handle(ResultSet resultSet) throws Exception {
					List<RowSeq> list = new ArrayList<>(8);
					while (resultSet.next()) {
						RowSeq row = new RowSeq(resultSet.getObject(1), resultSet.getInt(2));
						list.add(row);
					}
					return list;
				}
			});
			// resortEntrySeq edits the RowSeq objects in place and returns the same list, so rows2
			// and rows hold the same elements.
			List<RowSeq> rows2 = resortEntrySeq(rows,startSeq);
			List<SqlAndParams> sqlList = new ArrayList<>(10);
			// 修改所有序号
			final String updateSeqSql = String.format(
					"UPDATE %s SET fseq = ? " 
					+ " WHERE fpageid = ? and fentrykey = ? and fentryid = ?",
					getTableName());
			List<Object[]> updateSeqParams = new ArrayList<>(BATCH_SIZE);
			for (RowSeq row : rows2) {
				// Rows whose number is already correct produce no statement, so a consistent entry
				// leaves sqlList empty and runs no update.
				if(row.isSeqChanged()) {
					SqlParameter[] rowParams = new SqlParameter[] { 
							new SqlParameter("fseq", java.sql.Types.INTEGER, row.getSeq())
							,new SqlParameter("fpageid", java.sql.Types.VARCHAR, pageId)
							,new SqlParameter("fentrykey", java.sql.Types.VARCHAR, prop.getName())
							,new SqlParameter("fentryid", isStrPK() ? java.sql.Types.VARCHAR : java.sql.Types.BIGINT, row.getEntryId())
					};
					updateSeqParams.add(rowParams);
					
					//每满 5000 行拆分为一批
					if(updateSeqParams.size() >= BATCH_SIZE) {
						sqlList.add(new SqlAndParams(updateSeqSql, updateSeqParams, true));
						updateSeqParams = new ArrayList<>(BATCH_SIZE);
					}
				}
			}
			// Adds the last, partly filled batch; without this step, any changed rows after the
			// last full 5000 would never be written.
			if(!updateSeqParams.isEmpty()) {
				sqlList.add(new SqlAndParams(updateSeqSql, updateSeqParams, true));
				updateSeqParams = null;
			}
			//执行修改
			DBRoute dbroute = new DBRoute(dt.getDBRouteKey());
			// All batches run in one transaction, and any failure marks it for rollback before
			// rethrowing, so a half-renumbered entry is never committed.
			try (TXHandle h = TX.required()) {
				try {
					for (SqlAndParams sql2 : sqlList) {
						sql2.execute(dbroute);
					}
				} catch (Throwable err) {
					h.markRollback();
					throw err;
				}
			}
		}
		return true;
	}
	
	/**
	 * Example with startSeq 1 and numbers [1,3,3,7]: endSeq is 4, the second 3 (a duplicate) and 7
	 * (out of range) are bad, maxSeq is 7, and the gaps are 2 and 4, so the result is 1,3,2,4. An
	 * empty list returns at once.
	 */
	protected List<RowSeq> resortEntrySeq(List<RowSeq> rows, final int startSeq) {
		int endSeq = startSeq + rows.size() - 1;//理论上就应该是这个范围内的序号
		List<RowSeq> errRows = new ArrayList<>(8);
		Set<Integer> existRowSeqs = new HashSet<>(rows.size());
		int maxSeq = 0;
		for (RowSeq row : rows) {
			int seq = row.getSeq();
			// A duplicate is caught only on its second and later occurrence, so the first row that
			// holds a number keeps it.
			if(seq < startSeq || seq > endSeq || existRowSeqs.contains(seq)) {
				errRows.add(row);//有异常的行
			}else {
				existRowSeqs.add(seq);//把序号有效的添加到set中
			}
			maxSeq = Math.max(maxSeq, seq);
		}
		List<Integer> lostSeqs = new ArrayList<>(8);
		// The bound seq < maxSeq stops gap collection at the highest number seen. Example with
		// [1,1] and startSeq 1: no gaps are found, so the duplicate gets maxSeq+1 = 2.
		for(int seq=startSeq; seq <= endSeq && seq < maxSeq; seq++) {
			if(!existRowSeqs.contains(seq)) {
				lostSeqs.add(seq);//队列有缺失的序号
			}
		}
		// When every number read is below startSeq, or the list is empty, maxSeq becomes
		// startSeq-1 so that new numbers begin at startSeq itself.
		if(maxSeq < startSeq) {
			maxSeq = startSeq-1;//曾经最大序号已经小于开始序号了，后面考虑重分配的，从开始序号 startSeq 开始分配
		}
		// Bad rows take gaps first, in ascending order, and once the gaps run out they take
		// numbers just above the highest one seen.
		for (RowSeq row : errRows) {
			if(!lostSeqs.isEmpty()) {//优先重用做丢失的
				int newSeq = lostSeqs.remove(0);
				row.setSeq(newSeq);
			}else {//再顺序往后编
				maxSeq ++;
				row.setSeq(maxSeq);
			}
		}
		return rows;
	}

	/**
	 * description: 分录行序号检查，当前直接返回 true
	 * @param prop
	 * @return true
	 */
	public boolean checkAndFixEntrySeq(ICollectionProperty prop) throws KDException {
		return true;
	}

	/**
	 * description: 检查已删除的行，是否均已标记为删除；存在未标记的行时抛出异常
	 * @param prop
	 * @param delEntryIds
	 * @return true 检查通过
	 */
	public boolean checkEntryDelRows(ICollectionProperty prop, List<Object> delEntryIds) {

		// Throws KDException as soon as any listed id is found still unflagged, and returns true
		// otherwise. An empty delEntryIds builds no query and returns true.
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "checkEntryDelRows")) {

			//按已删除行 ID 分批构造查询
			List<SqlAndParams> sqlList = new ArrayList<>(1);
			List<String> inStr = new ArrayList<>(delEntryIds.size());
			List<SqlParameter> idParams = new ArrayList<>(delEntryIds.size());
			idParams.add(new SqlParameter("fpageid", java.sql.Types.VARCHAR, pageId));
			idParams.add(new SqlParameter("fentrykey", java.sql.Types.VARCHAR, prop.getName()));
			int index = 0;
			for (Object entryId : delEntryIds) {

				inStr.add("?");
				// index keeps counting across batches, so parameter names stay unique within each
				// statement even after the lists are reset.
				idParams.add(new SqlParameter("fentryid"+index,  isStrPK() ? java.sql.Types.VARCHAR : java.sql.Types.BIGINT  , entryId));
				if(inStr.size() >= BATCH_SIZE) {
					final String checkDelSeq = String.format(
							"SELECT fentryid, fseq from %s "
							+ " WHERE fpageid = ? and fentrykey = ?"
							+ " and fentryid in (%s) and fisdel = ?  ", 
							getTableName(), StringUtils.join(inStr.toArray(),", "));
					// fisdel is added after all the ids because its placeholder comes last in the
					// SQL, after the IN list.
					idParams.add(new SqlParameter("fisdel", java.sql.Types.CHAR, "0"));
					sqlList.add(new SqlAndParams(checkDelSeq, idParams.toArray( new SqlParameter[0])));
					
					inStr.clear();
					idParams.clear();
					// Each new batch starts again with fpageid and fentrykey, matching the first
					// two placeholders of the statement.
					idParams.add(new SqlParameter("fpageid", java.sql.Types.VARCHAR, pageId));
					idParams.add(new SqlParameter("fentrykey", java.sql.Types.VARCHAR, prop.getName()));
				}

				index++;
			}
			if(!inStr.isEmpty()){
				final String checkDelSeq = String.format(
						"SELECT fentryid, fseq from %s "
								+ " WHERE fpageid = ? and fentrykey = ?"
								+ " and fentryid in (%s) and fisdel = ?  ",
						getTableName(), StringUtils.join(inStr.toArray(),", "));
				idParams.add(new SqlParameter("fisdel", java.sql.Types.CHAR, "0"));
				sqlList.add(new SqlAndParams(checkDelSeq, idParams.toArray( new SqlParameter[0])));

				inStr.clear();
				idParams.clear();
			}

			//允许此处不批处理
			DBRoute dbRoute = new DBRoute(dt.getDBRouteKey());
			for (SqlAndParams sql : sqlList) {
				List<Integer> seqs = DB.query(dbRoute, sql.getSql(), sql.executeParams, new ResultSetHandler<List<Integer>>(){

					@Override
					public List<Integer> handle(ResultSet resultSet) throws Exception {
						List<Integer> list = new ArrayList<>(10);
						while (resultSet.next()) {
							list.add(resultSet.getInt(2));
						}
						return list;
					}});
				// Any row found means an id the caller treats as deleted is still present and
				// unflagged; only the first such sequence number is shown in the message.
				if(!seqs.isEmpty()) {

					// The extra trace tags are recorded only when the span reports itself as
					// realtime.
					if(span.isRealtime()) {
						span.addTag(SPAN_ENTRY_KEY, prop.getName());
						span.addLocaleTag("delEntryIds", delEntryIds);
						span.addLocaleTag("undel.seqs", seqs);
					}

					throw new KDException(new ErrorCode(this.getClass().getSimpleName()+".checkSeq.03", 
							String.format(ResManager.loadKDString("单据体【%1$s】中行号 %2$s 未标记为已删除，但未被加载到数据包，不知产生原因。但如果继续编辑并保存，会自动删除此行，从而导致数据丢失。请放弃本次修改，重新打开单据进行编辑，抱歉。", "ModelDataTable_1", BOS_ENTITY_CORE),
							prop.getDisplayName() == null? prop.getName() : prop.getDisplayName().toString(), seqs.get(0))));
				}
			}

		} 

		return true;
	}

	/**
	 * The create path is run only when the table is absent. The IF NOT EXISTS guards in each
	 * statement keep a repeated run from failing if another process created the table first.
	 */
	private void createTable() {

		DBRoute dbroute = new DBRoute(dt.getDBRouteKey());
		final String tableName = getTableName();

		String sqlCreate = String.format(
				"IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = \'%s\') create table %s ( "
				+ "fpageid           varchar(300)    DEFAULT(\' \') not null, " 
				+ "fentitynumber     varchar(100)    DEFAULT(\' \') not null, " 
				+ "fentrykey         varchar(100)    DEFAULT(\' \') not null, "
				+ "fbillid           %s, "
				+ "fentryid          %s, "
				+ "fseq_old          INT             DEFAULT(0)  not null, " 
				+ "fseq              INT             DEFAULT(0)  not null, " 
				+ "fdata             NCLOB                       null, " 
				+ "fdirtyflag        varchar(500)    DEFAULT(\' \') null, "
				+ "fischanged        CHAR(1)         DEFAULT(\'0\') not null, " 
				+ "fisnew            CHAR(1)         DEFAULT(\'0\') not null, "
				+ "fisdel            CHAR(1)         DEFAULT(\'0\') not null, "
				+ "fisload           CHAR(1)         DEFAULT(\'0\') not null, "
				+ "fisbatch1         CHAR(1)         DEFAULT(\'0\') not null, "
				+ "fisfilter         CHAR(1)         DEFAULT(\'0\') not null, "
				+ "ffilterseq        INT             DEFAULT(0)   not null, "
				+ "forder1           varchar(100)    DEFAULT(\' \') null, " 
				+ "forder2           varchar(100)    DEFAULT(\' \') null, " 
				+ "forder3           varchar(100)    DEFAULT(\' \') null, " 
				+ "fsearchfield      varchar(2000)    DEFAULT(\' \') null, "
				+ "fcreatetime       DATETIME                    null) ", tableName, tableName,
				isStrPK() ? "varchar(100)    DEFAULT(\' \') not null" : "BIGINT          DEFAULT(0) not null",
				isStrPK() ? "varchar(100)    DEFAULT(\' \') not null" : "BIGINT          DEFAULT(0) not null"
				);
		
		// Index names are made from the table name without its first two characters.
		String idxName = tableName.substring(2);
		String sqlIdx_pgid = String.format(
				"IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES  WHERE KSQL_INDNAME = \'idx_%s_pg\') " + " create index idx_%s_pg on %s (fpageid ASC)",
				idxName, idxName, tableName);

		String sqlIdx_bizKey = String.format(
				"IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES  WHERE KSQL_INDNAME = \'idx_%s_ekey\') " + " create index idx_%s_ekey on %s (fentrykey ASC)",
				idxName, idxName, tableName);

		String sqlIdx_bizKey2 = String.format(
				"IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES  WHERE KSQL_INDNAME = \'idx_%s_eid\') " + " create index idx_%s_eid on %s(fentryid ASC)",
				idxName, idxName, tableName);

		String sqlIdx_sn = String.format(
				"IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES  WHERE KSQL_INDNAME = \'idx_%s_seq\') " + " create index idx_%s_seq on %s (fseq ASC)",
				idxName, idxName, tableName);

		String sqlIdx_filterdSn = String.format(
				"IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES  WHERE KSQL_INDNAME = \'idx_%s_flt\') " + " create index idx_%s_flt on %s (ffilterseq ASC)",
				idxName, idxName, tableName);

		String sqlIdx_filterUn = String.format(
				"IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES  WHERE KSQL_INDNAME = \'idx_%s_un\') "
						+ " create index idx_%s_un on %s (fpageid ASC, fentrykey ASC, fentryid ASC)",
				idxName, idxName, tableName);

		// A new table gets only the composite (fpageid, fentrykey, fentryid) index, which matches
		// the WHERE clauses of the row queries and updates.
		if (!DB.exitsTable(dbroute, getTableName())) {

			// requiresNew runs the DDL in its own transaction, apart from any transaction the
			// caller already has open.
			try (TXHandle h = TX.requiresNew()) {
				try {
					DB.execute(dbroute, sqlCreate);
					DB.execute(dbroute, sqlIdx_filterUn);
				} catch (Throwable err) {
					h.markRollback();
					throw err;
				}
			}
		}else {
			//统一修改原表字段大小
			List<String> sqlList = new ArrayList<>(1);
			// The column length is checked only for page ids longer than 100. It is widened when
			// the length read from the table is shorter than the id, and getFieldLength assumes
			// 100 when it cannot read the length.
			if(pageId != null && pageId.length() > 100){
				int fieldLength = getFieldLength(dbroute, tableName, "fpageid", 100);
				if(pageId.length() > fieldLength){
					sqlList.add(String.format("ALTER TABLE %s ALTER COLUMN fpageid varchar(300)", tableName));
				}
			}
			
			// Adds fsearchfield to tables that lack it, so older tables match the layout created
			// above.
			if(!DB.existColumn(dbroute, getTableName(), "fsearchfield")) {
				sqlList.add(String.format(
						"IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = \'%s\' AND KSQL_COL_NAME =\'fsearchfield\') "
						+ "ALTER TABLE %s ADD (fsearchfield varchar(2000)    DEFAULT(\' \') null)", tableName, tableName));
			}
			
			if(!sqlList.isEmpty()){
				try (TXHandle h = TX.requiresNew()) {
					try {
						for(String sql : sqlList){
							DB.execute(dbroute, sql);
						}
					} catch (Throwable err) {
						h.markRollback();
						throw err;
					}
				}
			}
		}
	}
	
	/**
	 * Returns defaultLength when no column row matches or when the query throws for any reason, so
	 * this method never fails its caller.
	 */
	private int getFieldLength(DBRoute dbRoute, String tableName, String fieldName, int defaultLength){
		try {
			String sql = String.format("SELECT CHARACTER_MAXIMUM_LENGTH FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = \'%s\' and COLUMN_NAME = \'%s\'", tableName, fieldName);
			return DB.query(dbRoute, sql, new ResultSetHandler<Integer>() {

				@Override
                public Integer handle(ResultSet rs) throws Exception {
                    if (rs.next()) {
                        return rs.getInt(1);
                    }
                	return defaultLength;
                }
			});
		} catch (Exception exp) {
			return defaultLength;
		}
	}


	/**
	 * 构造sql： 清除当前页面缓存
	 * @return
	 */
	private SqlAndParams buildSqlClearTable() {
		// %S upper-cases the formatted table name. The statement removes every row of this page,
		// both the root row and the entry rows.
		String sql = String.format(" DELETE FROM %S WHERE fpageid = ? ", getTableName());
		SqlParameter[] params = new SqlParameter[] { new SqlParameter("fpageid", java.sql.Types.VARCHAR, pageId) };
		return new SqlAndParams(sql, params);
	}

	/**
	 * 构造sql： 清除过期缓存（一天前创建的数据）
	 * @return
	 */
	private SqlAndParams buildSqlClearExpireData() {

		String sql = String.format(" DELETE FROM %S WHERE fcreatetime < ? ", getTableName());

		long currTime = KDDateUtils.now().getTime();
		// 86400000 ms is 24 hours, so rows created more than one day before the current time are
		// deleted, whatever their page.
		Date expireTime = new Date(currTime - 86400000L);
		SqlParameter[] params = new SqlParameter[] { new SqlParameter("fcreatetime",  java.sql.Types.DATE , expireTime) };
		return new SqlAndParams(sql, params);

	}

	/**
	 * 构造sql： 插入Root行数据
	 * @param dataEntity
	 * @return
	 */
	private SqlAndParams buildSqlInsertRoot(DynamicObject dataEntity) {

		// The root object is serialized with getRootOption, and the same option is used for
		// updates, so both write fdata in one format.
		String data = DataEntitySerializer.serializerToString(dataEntity, getRootOption());

		// Leaves the entry columns at their defaults; setting fentrykey to the entity name is what
		// marks this as the root row.
		String sqlInsertRoot = String.format(
				"INSERT INTO %s "
				+ " (fpageid, fentitynumber, fentrykey, fbillid, fdata, "
				+ " fcreatetime) "
				+ " VALUES (?,?,?,?,?, ?)", getTableName());

		SqlParameter[] paramInsertRoot = new SqlParameter[] {
				new SqlParameter("fpageid", java.sql.Types.VARCHAR, pageId) 
				,new SqlParameter("fentitynumber", java.sql.Types.VARCHAR, dt.getName())
				,new SqlParameter("fentrykey", java.sql.Types.VARCHAR, dt.getName())
				,new SqlParameter("fbillid", isStrPK() ? java.sql.Types.VARCHAR : java.sql.Types.BIGINT, dataEntity.getPkValue())
				,new SqlParameter("fdata", java.sql.Types.VARCHAR, data)
				,new SqlParameter("fcreatetime", java.sql.Types.DATE , KDDateUtils.now())
		};

		return new SqlAndParams(sqlInsertRoot, paramInsertRoot);

	}

	/**
	 * 构造sql：修改Root行数据
	 * @param dataEntity
	 * @param billIdIsStr
	 * @return
	 */
	private SqlAndParams buildSqlUpdateRoot(DynamicObject dataEntity, boolean billIdIsStr) {

		String data = DataEntitySerializer.serializerToString(dataEntity, getRootOption());

		// Matches the root row by fentrykey equal to the entity name, as written by
		// buildSqlInsertRoot; only fdata changes, and fbillid and fcreatetime stay as inserted.
		String sqlUpdateRoot = String.format(
				"UPDATE %s SET fdata = ?"
				+ " WHERE fpageid = ? and fentrykey = ? ", 
				getTableName());

		SqlParameter[] paramUpdateRoot = new SqlParameter[] {
				new SqlParameter("fdata", java.sql.Types.VARCHAR, data)
				,new SqlParameter("fpageid", java.sql.Types.VARCHAR, pageId)
				,new SqlParameter("fentrykey", java.sql.Types.VARCHAR, dt.getName())
		};

		return new SqlAndParams(sqlUpdateRoot, paramUpdateRoot);

	}

	/*
	 * Builds the SQL statements that keep a page-scoped cache table in step with a form's entry rows.
	 * Each statement comes back as a SqlAndParams holding the text and either one parameter array or a
	 * list of them. Every statement is keyed by pageId and entry key, and row-level statements also by
	 * entry id, so one page's rows never mix with another's. buildSqlUpdateEntryRows is the central
	 * path: it reads the cached rows, diffs them against the in-memory collection, and emits delete
	 * flags, sequence shifts, inserts and updates in that order. Nothing here runs SQL; the returned
	 * lists are ordered so that later statements depend on the seqs set by earlier ones.
	 */

	/*0、构建sql逻辑定义*/

	/**
	 * 描述基础分录行信息，基于分录行对象构建sql对象。
	 *
	 * @param entryKey     分录key。
	 * @param entryRow     分录行对象。
	 * @param entryIdProp  分录id属性对象。
	 * @param seqProp      分录序号属性对象。
	 * @param isChanged    分录行是否变化
	 * @param isBatch1     是否首次批量初始化。
	 * @param filterSeq    过滤序号
	 * @param currTime     当前时间。
	 */
	private SqlAndParams buildSqlInsertEntryRow(String entryKey, DynamicObject entryRow, IDataEntityProperty entryIdProp, IDataEntityProperty seqProp, boolean isChanged, boolean isBatch1, int filterSeq, Date currTime){
		// The bill id comes from the row's parent; a row with no parent is stored with a null
		// fbillid.
		Object pkValue=null;
		if(entryRow.getParent()!=null){
			pkValue= ((DynamicObject)entryRow.getParent()).getPkValue();
		}
		Object entryId = getPKValue(entryRow, entryIdProp, this.isStrPK());
		int seq = entryRow.getInt("seq");
		String data = serializerEntryRow(entryRow);
		String dirtyFlag = getDirtyFlag(entryRow, entryIdProp, seqProp);
		// A row not loaded from the database counts as new. It gets fseq_old 0 and fisload 0,
		// while a loaded row keeps its current seq as fseq_old and gets fisload 1.
		boolean isNew = !entryRow.getDataEntityState().getFromDatabase();
		String sqlInsertEntry = String.format("INSERT INTO %s  (fpageid, fentitynumber, fentrykey, fbillid, fentryid,  fseq_old, fseq, fdata, fdirtyflag, fischanged,  fisnew, fisload, fisbatch1, fisfilter, ffilterseq,  fcreatetime)  VALUES (?,?,?,?,?,  ?,?,?,?,?,  ?,?,?,?,?, ?)", getTableName());
		// The sixteen parameters bind by position, so they must stay in the same order as the
		// column list above.
		SqlParameter[] paramInsertEntry=new SqlParameter[16];
		paramInsertEntry[0]=new SqlParameter("fpageid",Types.VARCHAR,this.pageId);
		paramInsertEntry[1] =new SqlParameter("fentitynumber",Types.VARCHAR,this.dt.getName());
		paramInsertEntry[2] =new SqlParameter("fentrykey",Types.VARCHAR,entryKey);
		// Bill and entry ids bind as VARCHAR or BIGINT depending on isStrPK.
		paramInsertEntry[3] =new SqlParameter("fbillid",this.isStrPK()?Types.VARCHAR:Types.BIGINT,pkValue);
		paramInsertEntry[4] =new SqlParameter("fentryid",this.isStrPK()?Types.VARCHAR:Types.BIGINT,entryId);
		paramInsertEntry[5] =new SqlParameter("fseq_old",Types.INTEGER,isNew?0:seq);
		paramInsertEntry[6] =new SqlParameter("fseq",Types.INTEGER,seq);
		paramInsertEntry[7] =new SqlParameter("fdata",Types.VARCHAR,data);
		paramInsertEntry[8] =new SqlParameter("fdirtyflag",Types.VARCHAR,dirtyFlag);
		paramInsertEntry[9] =new SqlParameter("fischanged",Types.CHAR,isChanged?"1":"0");
		paramInsertEntry[10] =new SqlParameter("fisnew",Types.CHAR,isNew?"1":"0");
		paramInsertEntry[11] =new SqlParameter("fisload",Types.CHAR,isNew?"0":"1");
		paramInsertEntry[12] =new SqlParameter("fisbatch1",Types.CHAR,isBatch1?"1":"0");
		// fisfilter is derived from filterSeq: any positive value marks the row as filtered, so 0
		// means not filtered.
		paramInsertEntry[13] =new SqlParameter("fisfilter",Types.CHAR,filterSeq>0?"1":"0");
		paramInsertEntry[14] =new SqlParameter("ffilterseq",Types.INTEGER,filterSeq);
		paramInsertEntry[15] =new SqlParameter("fcreatetime",Types.DATE,currTime);

		return new SqlAndParams(sqlInsertEntry,paramInsertEntry);
	}

	/**
	 * 复制分录行数据。
	 *
	 * @param entryProp      分录属性对象。
	 * @param pkProp         主单主键属性。
	 * @param entryIdProp    分录id属性。
	 * @param seqProp        分录序号属性。
	 * @param pkValue        主单主键取值。
	 */
	private SqlAndParams buildSqlCopyEntry(ICollectionProperty entryProp, IDataEntityProperty pkProp, IDataEntityProperty entryIdProp, IDataEntityProperty seqProp,Object pkValue){
		// Copies every entry row of one bill straight from the entry's own table with INSERT ...
		// SELECT. Page id, entity name and entry key are formatted into the text as literals, and
		// only the bill id is bound. Both fseq_old and fseq take the source seq column, and the
		// database NOW() supplies the creation time.
		String sqlCopyEntry = String.format("INSERT INTO %s  (fpageid, fentitynumber, fentrykey, fbillid, fentryid, fseq_old, fseq, fcreatetime) " +
						"SELECT '%s' as fpageid,  '%s' as fentitynumber,  '%s' as fentrykey,  %s as fbillid,  %s as fentryid,  %s as fseq_old,  %s as fseq,  NOW() as fcreatetime  " +
						"from %s where %s = ? ",
				getTableName(), this.pageId, this.dt.getName(), entryProp.getName(), pkProp.getAlias(), entryIdProp.getAlias(), seqProp.getAlias(), seqProp.getAlias(), entryProp.getItemType().getAlias(), pkProp.getAlias());
		SqlParameter[] paramCopyEntry=new SqlParameter[1];
		paramCopyEntry[0]=new SqlParameter("fbillid",this.isStrPK()?Types.VARCHAR:Types.BIGINT,pkValue);
		return new SqlAndParams(sqlCopyEntry,paramCopyEntry);
	}

	/**
	 * 根据分录行对象构建更新sql对象。
	 *
	 * @param entryKey       分录key。
	 * @param entryRow       分录行对象。
	 * @param entryIdProp    分录id属性对象。
	 */
	private SqlAndParams buildSqlInitUpdateEntryRow(String entryKey, DynamicObject entryRow, IDataEntityProperty entryIdProp){

		Object entityId = getPKValue(entryRow, entryIdProp, this.isStrPK());
		int seq = entryRow.getInt("seq");
		String data = serializerEntryRow(entryRow);

		// Marks the row as freshly loaded. The dirty flag is reset to "{}", the text an empty
		// BitSet prints, so it matches what getDirtyFlag yields for a row with no dirty bits;
		// fischanged becomes 0, and fisload and fisbatch1 become 1.
		String sqlUpdateEntryRow = String.format("UPDATE %s  SET fseq =?, fdata = ?, fdirtyflag = ?, fischanged = ?, fisload = ?, fisbatch1 = ?  WHERE fpageid = ? and fentrykey = ? and fentryid = ?", getTableName());
		SqlParameter[] paramUpdateEntryRow=new SqlParameter[9];
		paramUpdateEntryRow[0]=new SqlParameter("fseq",Types.INTEGER,seq);
		paramUpdateEntryRow[1] =new SqlParameter("fdata",Types.VARCHAR,data);
		paramUpdateEntryRow[2] =new SqlParameter("fdirtyflag",Types.VARCHAR,"{}");
		paramUpdateEntryRow[3] =new SqlParameter("fischanged",Types.CHAR,"0");
		paramUpdateEntryRow[4] =new SqlParameter("fisload",Types.CHAR,"1");
		paramUpdateEntryRow[5] =new SqlParameter("fisbatch1",Types.CHAR,"1");
		paramUpdateEntryRow[6] =new SqlParameter("fpageid",Types.VARCHAR,this.pageId);
		paramUpdateEntryRow[7] =new SqlParameter("fentrykey",Types.VARCHAR,entryKey);
		paramUpdateEntryRow[8] =new SqlParameter("fentryid",this.isStrPK()?Types.VARCHAR:Types.BIGINT,entityId);
		return new SqlAndParams(sqlUpdateEntryRow,paramUpdateEntryRow);
	}

	/**
	 * 根据分录行对象构建更新sql对象。
	 *
	 * @param entryKey       分录key。
	 * @param entryRow       分录行对象。
	 * @param entryIdProp    分录id属性对象。
	 * @param seqProp        分录序号属性对象。
	 * @param changed        分录行是否有变化。
	 */
	private SqlAndParams buildSqlUpdateEntryRow(String entryKey, DynamicObject entryRow, IDataEntityProperty entryIdProp, IDataEntityProperty seqProp,boolean changed){

		Object entityId = getPKValue(entryRow, entryIdProp, this.isStrPK());
		int seq = entryRow.getInt("seq");
		String data = serializerEntryRow(entryRow);
		String dirtyFlag = getDirtyFlag(entryRow, entryIdProp, seqProp);
		boolean isNew = !entryRow.getDataEntityState().getFromDatabase();

		// Unlike the init update, this keeps the row's current dirty bits and new state and takes
		// the changed flag from the caller; fisbatch1 is left as stored.
		String sqlUpdateEntryRow = String.format("UPDATE %s  SET fseq =?, fdata = ?, fdirtyflag = ?, fischanged = ?, fisload = ?, fisnew = ?  WHERE fpageid = ? and fentrykey = ? and fentryid = ?", getTableName());
		SqlParameter[] paramUpdateEntryRow=new SqlParameter[9];
		paramUpdateEntryRow[0]=new SqlParameter("fseq",Types.INTEGER,seq);
		paramUpdateEntryRow[1] =new SqlParameter("fdata",Types.VARCHAR,data);
		paramUpdateEntryRow[2] =new SqlParameter("fdirtyflag",Types.VARCHAR,dirtyFlag);
		paramUpdateEntryRow[3] =new SqlParameter("fischanged",Types.CHAR,changed?"1":"0");
		paramUpdateEntryRow[4] =new SqlParameter("fisload",Types.CHAR,"1");
		paramUpdateEntryRow[5] =new SqlParameter("fisnew",Types.CHAR,isNew?"1":"0");
		paramUpdateEntryRow[6] =new SqlParameter("fpageid",Types.VARCHAR,this.pageId);
		paramUpdateEntryRow[7] =new SqlParameter("fentrykey",Types.VARCHAR,entryKey);
		paramUpdateEntryRow[8] =new SqlParameter("fentryid",this.isStrPK()?Types.VARCHAR:Types.BIGINT,entityId);
		return new SqlAndParams(sqlUpdateEntryRow,paramUpdateEntryRow);
	}


	/*1、构建sql执行体*/

	/**
	 * 生成分录行脏标识（排除主键和序号属性）。
	 *
	 * @param entryRow  分录行对象。
	 * @param pkProp    分录主键属性。
	 * @param seqProp   分录序号属性。
	 */
	private String getDirtyFlag(DynamicObject entryRow, IDataEntityProperty pkProp, IDataEntityProperty seqProp){
		// Clears the primary-key and sequence bits by property ordinal, so renumbering or id
		// assignment alone never shows as a data change. BitSet.toString lists the set bits in
		// braces: dirty bits 0, 2 and 5, with pk ordinal 0 and seq ordinal 5, yield "{2}".
		BitSet set = BitSet.valueOf(entryRow.getDataEntityState().getDirtyFlags());
		if(pkProp != null){
			set.set(pkProp.getOrdinal(), false);
		}
		if(seqProp != null){
			set.set(seqProp.getOrdinal(), false);
		}
		return set.toString();
	}

	/**
	 * 根据分录行集合与缓存表数据的差异，构建分录行增删改sql对象集合。
	 *
	 * @param entryRows    分录行集合对象。
	 */
	private List<SqlAndParams> buildSqlUpdateEntryRows(DynamicObjectCollection entryRows){

		List<SqlAndParams> ret = new ArrayList<>(8);

		IDataEntityType entryType = entryRows.getDynamicObjectType();

		IDataEntityProperty entryIdProp = entryType.getPrimaryKey();//分录id主键。对应表字段fentryid
		IDataEntityProperty seqProp =entryType.getProperties().get("seq");//分录序号属性对应表字段fseq
		String entryKey = entryType.getName();

		// Only rows not flagged deleted take part in the diff. When two cached rows share an entry
		// id, the later one in read order wins in the map.
		List<TableData> tableRows = this.readEntryTableData(entryKey);//数据库里面的数据
		Map<Object, TableData> tableRowMap = new LinkedHashMap<>(tableRows.size());
		for(TableData tableData : tableRows){
			if(!tableData.isDeleted()){//未删除数据
				tableRowMap.put(tableData.getEntryId(), tableData);//根据分录实体id去重
			}
		}

		Map<Object, DynamicObject> entryRowMap = new LinkedHashMap<>(entryRows.size());
		for(DynamicObject entryRow : entryRows){
			entryRowMap.put(getPKValue(entryRow, entryIdProp, this.isStrPK()), entryRow);
		}

		//分析出删除行、修改行、新增行。
		Map<Object, List<DynamicObject>> addRows = new LinkedHashMap<>(4);
		int addRowCount=0;

		//步骤1：分析分录行新增。
		//根据分录行集合中正序排列的每行id在数据库表格中是否存在作新增行判定（即：从最后的分录行开始遍历，找到数据库表中已存在的分录行id作为oid；oid后面遍历的均为新增行）。
		Object oid="0";
		// Walking backwards, oid is the id of the nearest cached row after the current one. Each
		// new row is grouped under that id, or under "0" when no cached row follows it, which
		// means it is appended at the end. Groups fill in reverse order. Example: rows A, N1, N2,
		// B, N3 with only A and B cached give "0" -> [N3] and B -> [N2, N1], with addRowCount 3.
		for(int i=entryRows.size()-1;i>=0;i--){
			DynamicObject entryRow=entryRows.get(i);
			Object pkValue = getPKValue(entryRow, entryIdProp, this.isStrPK());
			if(tableRowMap.containsKey(pkValue)){
				oid = pkValue;
			}else{
				List<DynamicObject> list = addRows.get(oid);
				if(list == null){
					list = new ArrayList<>(8);
					addRows.put(oid, list);
				}
				list.add(entryRow);
				addRowCount++;
			}
		}

		//分析出差异细节
		List<TableData> delRows = new ArrayList<>(tableRowMap.size());//被删除的行
		List<Tuple<DynamicObject, TableData>> modifyRows = new ArrayList<>(tableRowMap.size());//数据库原有，未被删除的行，待修改
		// Cached rows whose id is still in the collection are candidates for update; the rest have
		// been removed from the form.
		for(Map.Entry<Object, TableData> entry : tableRowMap.entrySet()){
			DynamicObject entryRow = entryRowMap.get(entry.getKey());
			if(entryRow != null){
				modifyRows.add(new Tuple<>(entryRow, entry.getValue()));
			}else{
				delRows.add(entry.getValue());
			}
		}

		//步骤2：分析分录行删除。
		int[] delRowSeqs=new int[delRows.size()];
		List<Object[]> delRowParams =new ArrayList<>(delRows.size());
		// Deleted rows are flagged with fisdel = 1 rather than removed, and their seqs are
		// collected for the renumbering below.
		for(int i=0;i<delRows.size();i++){
			delRowSeqs[i] = delRows.get(i).getSeq();
			SqlParameter[] params=new SqlParameter[4];
			params[0]=new SqlParameter("fisdel", Types.CHAR,"1");
			params[1]=new SqlParameter("fpageid", Types.VARCHAR,this.pageId);
			params[2]=new SqlParameter("fentrykey", Types.VARCHAR,entryKey);
			params[3]=new SqlParameter("fentryid", this.isStrPK() ? Types.VARCHAR : Types.BIGINT,delRows.get(i).getEntryId());
			delRowParams.add(params);
		}
		if(!delRowParams.isEmpty()){
			String delRowSQL = String.format("UPDATE %s SET fisdel = ?  WHERE fpageid = ? and fentrykey = ? and fentryid = ?", this.getTableName());
			// Carries one statement text with a parameter array per deleted row.
			ret.add(new SqlAndParams(delRowSQL,delRowParams,true));
		}

		//分组删除行连续部分以提高效率。
		List<int[]> sortDelRowSeqs = getRemoveItems(delRowSeqs);
		// As used here, each item from getRemoveItems is a start seq and a length. Blocks are
		// handled from last to first, so with blocks in ascending order, shifting a later block
		// never moves the start of one still to be handled. Rows at or beyond start + len move
		// down by len, and the flagged rows keep their seq. Example: deleted seqs 2, 3 and 6 give
		// blocks (2,2) and (6,1); first seq >= 7 drops by 1, then seq >= 4 drops by 2.
		for(int i = sortDelRowSeqs.size() - 1; i >= 0; i--){
			int[] delBatch = sortDelRowSeqs.get(i);
			int startSeq = delBatch[0];
			int len = delBatch[1];
			String delSeqSql = String.format("UPDATE %s  SET fseq = fseq - ?  WHERE fpageid = ? and fentrykey = ? and fseq >= ?", this.getTableName());
			SqlParameter[] delSeqParams=new SqlParameter[4];
			delSeqParams[0] =new SqlParameter("LEN",Types.INTEGER,len);
			delSeqParams[1] =new SqlParameter("fpageid",Types.VARCHAR,this.pageId);
			delSeqParams[2] =new SqlParameter("fentrykey",Types.VARCHAR,entryKey);
			delSeqParams[3] =new SqlParameter("fseq",Types.INTEGER,startSeq + len);
			ret.add(new SqlAndParams(delSeqSql,delSeqParams));
			//逻辑修改
			for(TableData tableData : tableRows){
				// Applies the same shift to the in-memory cached rows so the later steps see the
				// seqs the table will hold once these statements run.
				tableData.delRows(startSeq, len);
			}
		}

		//步骤3：分析分录行插入

		entryRows.getRootEntity();
		Date currTime= KDDateUtils.now();
		// Each group anchored on a cached row needs a gap opened just before that row. The "0"
		// group is appended at the end and needs no shift.
		for(Map.Entry<Object, List<DynamicObject>> entry : addRows.entrySet()){
			//提取待插入长度
			if(StringUtils.equals("0", entry.getKey().toString())){
				continue;
			}
			TableData tableData = tableRowMap.get(entry.getKey());
			// The anchor's seq already reflects the deletions above. Every row from the anchor
			// onward, the anchor included, moves up by the group size.
			int startSeq = tableData.getSeq();
			int len = entry.getValue().size();

			//物理修改
			String addSeqSql = String.format("UPDATE %s  SET fseq = fseq + ?  WHERE fpageid = ? and fentrykey = ? and fseq >= ? ", this.getTableName());
			SqlParameter[] addSeqParams=new SqlParameter[4];
			addSeqParams[0]=new SqlParameter("LEN",Types.INTEGER,len);
			addSeqParams[1]=new SqlParameter("fpageid",Types.VARCHAR,this.pageId);
			addSeqParams[2]=new SqlParameter("fentrykey",Types.VARCHAR,entryKey);
			addSeqParams[3]=new SqlParameter("fseq",Types.INTEGER,startSeq);

			ret.add(new SqlAndParams(addSeqSql,addSeqParams));

			//逻辑修改
			for(TableData tableRow : tableRows){
				// The anchor's TableData is among tableRows, so its seq advances too; the next
				// loop relies on this to locate the gap.
				tableRow.insertRows(startSeq, len);
			}
		}

		for(Map.Entry<Object, List<DynamicObject>> entry : addRows.entrySet()){
			int startSeq = 0;
			List<DynamicObject> list = entry.getValue();
			if(StringUtils.equals("0", entry.getKey().toString())){
				// Appended rows start after all surviving rows and all rows inserted in the
				// middle. Example: a count of 5, 1 deleted, and 3 added of which 1 is appended
				// gives 5 - 1 + 3 - 1 + 1 = 7.
				startSeq = this.readEntryRowCount(entryKey) - delRows.size() + addRowCount - list.size() + 1;//新增行从后往前
			}else{
				TableData tableData = tableRowMap.get(entry.getKey());
				int len = entry.getValue().size();
				// The anchor has already been shifted up by len, so subtracting len gives the
				// first slot of the gap. An anchor at 4 with two new rows moves to 6, and the new
				// rows take 4 and 5.
				startSeq = tableData.getSeq() - len;
			}

			String addRowSql = null;
			List<Object[]> addRowParams =new ArrayList<>(list.size());
			// Groups were filled in reverse, so reading each list from its end restores form order
			// while seqs count up from startSeq.
			for(int addLen = 0,i=list.size(); i > 0; i--){
				DynamicObject entryRow = list.get(i - 1);
				// Seq is set on the row before the insert is built, because the insert reads fseq
				// from the row.
				entryRow.set("seq", startSeq + addLen);

				//执行新增行插入动作
				SqlAndParams insertRowSql = this.buildSqlInsertEntryRow(entryKey, entryRow, entryIdProp, seqProp,true, false, 0, currTime);//插入分录行sql
				// Every insert uses the same statement text, so keeping the last one is enough for
				// the whole parameter list.
				addRowSql=insertRowSql.getSql();
				addRowParams.add(insertRowSql.getExecuteParams());

				addLen++;
			}
			if(!addRowParams.isEmpty()){
				ret.add(new SqlAndParams(addRowSql,addRowParams,true));
			}
		}

		//步骤4：分析分录行更新。
		String updateRowSQL=null;
		List<Object[]> updateRowParams=new ArrayList<>(modifyRows.size());
		for(Tuple<DynamicObject, TableData> item : modifyRows){
			DynamicObject modifyRow = item.item1;
			TableData tableData = item.item2;
			//执行更新动作。
			if(tableData.isChanged() || isEntryRowChanged(modifyRow, seqProp)){
				// The form row takes the seq the cache will hold after the shifts, keeping both
				// sides aligned.
				modifyRow.set("seq", item.item2.getSeq());
				SqlAndParams updateSql = this.buildSqlUpdateEntryRow(entryKey, modifyRow, entryIdProp, seqProp, true);//更新分录行sql
				updateRowSQL=updateSql.getSql();
				updateRowParams.add(updateSql.getExecuteParams());
			}
		}
		if(!updateRowParams.isEmpty()){
			ret.add(new SqlAndParams(updateRowSQL,updateRowParams,true));
		}

		return ret;
	}

	/**
	 * 构建重置分录sql对象集合。
	 *
	 * @param entryRows  分录行集合对象。
	 */
	private List<SqlAndParams> buildSqlResetEntry(DynamicObjectCollection entryRows){

		List<SqlAndParams> ret = new ArrayList<>(2);

		IDataEntityType entryType = entryRows.getDynamicObjectType();//分录类型

		IDataEntityProperty entryIdProp = entryType.getPrimaryKey();//分录id
		IDataEntityProperty seqProp = entryType.getProperties().get("seq");//分录序号
		String entryKey = entryType.getName();//分录key
		boolean entryIdIsStr = entryIdProp instanceof VarcharProp;//分录ID主键是否为字符串类型。

		// Drops every cached row of this entry for the page, deleted-flagged ones included, before
		// the whole collection is reinserted.
		String delEntrySQL = String.format("DELETE FROM %s where fpageid = ? and fentrykey = ? ", getTableName());
		SqlParameter[] delEntryParams=new SqlParameter[2];
		delEntryParams[0] =new SqlParameter("fpageid",Types.VARCHAR,this.pageId);
		delEntryParams[1] =new SqlParameter("fentrykey",Types.VARCHAR,entryKey);
		ret.add(new SqlAndParams(delEntrySQL,delEntryParams));

		//再新增分录行。
		entryRows.getRootEntity();
		Date currTime =KDDateUtils.now();
		String addRowSql=null;
		List<Object[]> addRowParams =new ArrayList<>(entryRows.size());
		// Seqs are renumbered 1..n in collection order and written back to the rows. Each insert
		// is marked changed and batch-initialised, and an empty collection leaves only the delete.
		int seq = 1;
		for(DynamicObject entryRow : entryRows){
			entryRow.set("seq", seq);
			SqlAndParams insertRowSql = this.buildSqlInsertEntryRow(entryKey, entryRow, entryIdProp, seqProp,true, true, 0, currTime);//插入分录行sql
			addRowSql=insertRowSql.getSql();
			addRowParams.add(insertRowSql.getExecuteParams());
			seq++;
		}
		if(!addRowParams.isEmpty()){
			ret.add(new SqlAndParams(addRowSql,addRowParams,true));
		}

		return ret;
	}

	/**
	 * Flags a run of rows as deleted and closes the gap they leave. row is a zero-based index
	 * while fseq is one-based, hence the +1: row 2 with len 3 flags seqs 3 to 5, then seqs 6 and
	 * above drop by 3. The flagged rows keep their old seq.
	 */
	private List<SqlAndParams> buildSqlDelEntryRows(String entryKey, int row, int len){
		List<SqlAndParams> sqlList = new ArrayList<>(2);

		String delEntrySql = String.format("UPDATE %s SET fisdel = ?  WHERE fpageid = ? and fentrykey = ? and fseq >= ? and fseq < ?", this.getTableName());
		SqlParameter[] delEntryParams=new SqlParameter[5];
		delEntryParams[0] =new SqlParameter("fisdel",Types.CHAR,"1");
		delEntryParams[1] =new SqlParameter("fpageid",Types.VARCHAR,this.pageId);
		delEntryParams[2] =new SqlParameter("fentrykey",Types.VARCHAR,entryKey);
		delEntryParams[3] =new SqlParameter("fseq1",Types.INTEGER,row+1);
		delEntryParams[4] =new SqlParameter("fseq2",Types.INTEGER,row + len+1);
		sqlList.add(new SqlAndParams(delEntrySql,delEntryParams));


		String upSeqSql = String.format("UPDATE %s  SET fseq = fseq - ?  WHERE fpageid = ? and fentrykey = ? and fseq >= ?", this.getTableName());
		SqlParameter[] upSeqParams=new SqlParameter[4];
		upSeqParams[0] =new SqlParameter("fseq1",Types.INTEGER,len);
		upSeqParams[1] =new SqlParameter("fpageid",Types.VARCHAR,this.pageId);
		upSeqParams[2] =new SqlParameter("fentrykey",Types.VARCHAR,entryKey);
		upSeqParams[3] =new SqlParameter("fseq2",Types.INTEGER,row + len+1);
		sqlList.add(new SqlAndParams(upSeqSql,upSeqParams));

		return sqlList;
	}

	/**
	 * 删除分录行时，调整对应的过滤序号。
	 *
	 * @param entryKey    分录key。
	 * @param rowIndex    分录行号。
	 * @param len         删除行数。
	 */
	private List<SqlAndParams> buildDelUpdateFilterSeq(String entryKey, int rowIndex, int len){
		// Expands the run into the indexes rowIndex to rowIndex + len - 1. A len of 0 yields an
		// empty array, which the overload answers with an empty list.
		int[] rows = new int[len];
		for(int i=0;i<len;i++){
			rows[i] = rowIndex+i;
		}
		return buildDelUpdateFilterSeq(entryKey,rows);
	}

	private List<SqlAndParams> buildDelUpdateFilterSeq(String entryKey, int[] delRows){
		// There is nothing to adjust when no rows are given or no row of this entry carries a
		// filter seq.
		if(delRows == null || delRows.length == 0 || readFilterEntryRowCount(entryKey) == 0){
			return new ArrayList<>(0);
		}
		List<Integer> delFilterSeqs = readFilterSeqByRowKeys(entryKey, delRows);
		if(delFilterSeqs.isEmpty()){
			return new ArrayList<>(0);
		}
		// The filter seqs of the deleted rows are grouped into runs and handled last to first,
		// like the row seqs. Each run lowers ffilterseq by its length for rows at or past its end.
		// Example: filter seqs 3, 4 and 8 give runs (3,2) and (8,1); ffilterseq >= 9 drops by 1,
		// then >= 5 drops by 2.
		List<int[]> sortDelFilterSeqs = getRemoveItems(delFilterSeqs);
		List<SqlAndParams> sqlList = new ArrayList<>(sortDelFilterSeqs.size());
		for(int i = sortDelFilterSeqs.size() - 1; i >= 0; i--){
			int startSeq = sortDelFilterSeqs.get(i)[0];
			int len = sortDelFilterSeqs.get(i)[1];
			String upSeqSql = String.format("UPDATE %s  SET ffilterseq = ffilterseq + ?  WHERE fpageid = ? and fentrykey = ? and ffilterseq >= ? ", this.getTableName());
			SqlParameter[] upSeqParams=new SqlParameter[4];
			// The downward shift is written as adding a negative length.
			upSeqParams[0] =new SqlParameter("fseq1",Types.INTEGER,-1 * len);
			upSeqParams[1] =new SqlParameter("fpageid",Types.VARCHAR,this.pageId);
			upSeqParams[2] =new SqlParameter("fentrykey",Types.VARCHAR,entryKey);
			upSeqParams[3] =new SqlParameter("fseq2",Types.INTEGER,startSeq + len);
			sqlList.add(new SqlAndParams(upSeqSql,upSeqParams));
		}
		return sqlList;
	}

    /*
     * Keeps a per-page working table of entry rows, keyed by page id and entry key, and writes a
     * search value into each row's fsearchfield column. searchFromTemp evaluates the filter formula in
     * memory against changed, non-deleted rows deserialized from that table, and records their entry
     * ids. searchFromDb runs the parser's filter against the persisted bill and skips those recorded
     * ids, so searchFromTemp must fill the shared id set before searchFromDb runs. Both methods pass
     * each value through the shared value set, stop at the row limit, and flush updates in batches of
     * 5000 outside any caller transaction. searchEntryFieldData then pages the stored values back in
     * sorted order, and resetSearchRows clears them.
     *
     * Reads, filters and updates the search-field rows of a model's entry table in the database.
     */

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
        try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "readDelEntryRows")) {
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
        try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "searchFromTemp")) {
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
            List<Object[]> updateParams = new ArrayList<>(BATCH_SIZE);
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
                    ResManager.loadKDString("过滤值中含有特殊字符，无法解析，请重新输入。", "ModelDataTable_0", BOS_ENTITY_CORE));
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
                    if (updateParams.size() >= BATCH_SIZE) {
                        sqlList.add(new SqlAndParams(updateSql, updateParams, true));
                        updateParams = new ArrayList<>(BATCH_SIZE);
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
                span.addLocaleTag(SPAN_DT_NAME, dt.getName() + "." + prop.getName());
                span.addLocaleTag(SPAN_FILTER, parser.getFormula());
                span.addLocaleTag(SPAN_ORDERBY, parser.getOrderByDbTable());
                span.addLocaleTag(SPAN_SCAN_ROWS, rowsFromTable.size());
                span.addLocaleTag(SPAN_PASS_ROWS, rowCount);
                for (int i = 0; i < sqlList.size(); i++) {
                    span.addLocaleTag(SPAN_BATCH_SIZE + i, sqlList.get(i).batchExecuteParams.size());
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
        try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "searchEntryFieldData")) {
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
            List<Object> searchValues = DB.query(dbRoute, selectRowSql, selectRowParams, new ResultSetHandler<List<Object>>() {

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
                span.addLocaleTag(SPAN_DT_NAME, dt.getName() + "." + prop.getName());
            }
            return searchValues;
        }
    }

    /**
     * Sets fsearchfield to null for every row of the page and entry, deleted rows included,
     * outside any caller transaction; under SQL null comparison these rows then fail the
     * fsearchfield != '' condition in searchEntryFieldData.
     */
    public void resetSearchRows(EntryProp prop) {
        try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "resetSearchRows")) {
            // This tag uses the span's name, not the entry property name that the other methods
            // tag.
            span.addTag(SPAN_DT_NAME, dt.getName() + "." + span.getName());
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
        try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "searchFromDb")) {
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
            List<Object[]> updateParams = new ArrayList<>(BATCH_SIZE);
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
                    if (updateParams.size() >= BATCH_SIZE) {
                        sqlList.add(new SqlAndParams(updateSql, updateParams, true));
                        updateParams = new ArrayList<>(BATCH_SIZE);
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
                span.addLocaleTag(SPAN_DT_NAME, dt.getName() + "." + prop.getName());
                span.addLocaleTag("select", selectFields);
                span.addLocaleTag(SPAN_FILTER, filter);
                span.addLocaleTag(SPAN_ORDERBY, orderBy);
                span.addLocaleTag(SPAN_TOP, parser.getTop());
                span.addLocaleTag(SPAN_PASS_ROWS, rowCount);
                for (int i = 0; i < sqlList.size(); i++) {
                    span.addLocaleTag(SPAN_BATCH_SIZE + i, sqlList.get(i).batchExecuteParams.size());
                }
            }
        }

    }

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
        try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "addSearchFilterForFilterList")) {
            String updateSql = String.format("UPDATE %s  SET fsearchfield = ?  WHERE fpageid = ? and fentrykey = ? and fentryid = ? ", getTableName());
            // sqlList holds one SqlAndParams per chunk of at most 5000 parameter rows.
            List<SqlAndParams> sqlList = new ArrayList<>(10);
            List<Object[]> updateParams = new ArrayList<>(BATCH_SIZE);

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
                    if (updateParams.size() >= BATCH_SIZE) {
                        sqlList.add(new SqlAndParams(updateSql, updateParams, true));
                        updateParams = new ArrayList<>(BATCH_SIZE);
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
                span.addLocaleTag(SPAN_DT_NAME, dt.getName() + "." + prop.getName());
                span.addLocaleTag(SPAN_FILTER, parser.getFormula());
                span.addLocaleTag(SPAN_ORDERBY, parser.getOrderByDbTable());
                span.addLocaleTag(SPAN_SCAN_ROWS, filterEntryRows.length);
                for (int i = 0; i < sqlList.size(); i++) {
                    span.addLocaleTag(SPAN_BATCH_SIZE + i, sqlList.get(i).batchExecuteParams.size());
                }
            }

        }
    }

    /**
     * The limit is strict: a count of exactly 5000 is still allowed.
     */
    protected boolean isExceedMaxSearchRows(int searchRows) {
        //检索值去重后长度超过5000就进行去重后trunc
        if(searchRows> MAX_SEARCH_ROWS)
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
        private int top = MAX_FILTER_ROWS;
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
