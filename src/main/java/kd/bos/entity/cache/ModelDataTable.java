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
import java.util.Date;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.DataEntityDeserializerOption;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.property.VarcharProp;
import kd.bos.orm.datamanager.DataManagerUtils;
import kd.bos.orm.datamanager.IDataManager;
import kd.bos.service.KDDateUtils;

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
    private MainEntityType dt;
    private IRefrencedataProvider refProvide;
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
            String mainData = (String) DB.query(new DBRoute(this.dt.getDBRouteKey()), sql, params,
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
            return (Integer) DB.query(new DBRoute(this.dt.getDBRouteKey()), sql, params,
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

            return (Integer) DB.query(new DBRoute(this.dt.getDBRouteKey()), sql, params,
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

            return (Integer) DB.query(new DBRoute(this.dt.getDBRouteKey()), sql, params,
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
            IDataEntityProperty seqProp = (IDataEntityProperty) prop.getItemType().getProperties().get("seq");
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
            IDataEntityProperty seqProp = (IDataEntityProperty) prop.getItemType().getProperties().get("seq");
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

}
