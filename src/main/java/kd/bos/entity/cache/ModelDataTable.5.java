/*
 * Keeps one page's working copy of an entity's rows in a database table, scoped by the page id in
 * pageId and routed by the entity type in dt, and builds or runs the SQL that maintains it.
 * createTable makes the table and its composite index on first use, or otherwise widens fpageid
 * and adds fsearchfield in place. checkAndFixSeqBatch2 reads an entry's rows, renumbers them in
 * memory through resortEntrySeq, and writes back only the changed numbers in one transaction.
 * checkEntryDelRows confirms that rows the caller has dropped are flagged in fisdel. The buildSql
 * helpers return statements that the caller runs.
 */
package kd.bos.entity.cache;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.resource.ResManager;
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
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.service.KDDateUtils;

/**
 * Every statement here is filtered by pageId, and dt supplies both the database route key and the
 * entity name, so the two fields must be set before any method runs.
 */
final class ModelDataTable {

	private String pageId;

	private MainEntityType dt;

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

		try (EntityTraceSpan $span = EntityTracer.create("TableCache", "checkAndFixEntrySeq")) {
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
			List<Object[]> updateSeqParams = new ArrayList<>(5000);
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
					if(updateSeqParams.size() >= 5000) {
						sqlList.add(new SqlAndParams(updateSeqSql, updateSeqParams, true));
						updateSeqParams = new ArrayList<>(5000);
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
		try (EntityTraceSpan $span = EntityTracer.create("TableCache", "checkEntryDelRows")) {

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
				if(inStr.size() >= 5000) {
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
					if($span.isRealtime()) {
						$span.addTag("entrykey", prop.getName());
						$span.addLocaleTag("delEntryIds", delEntryIds);
						$span.addLocaleTag("undel.seqs", seqs);
					}

					throw new KDException(new ErrorCode(this.getClass().getSimpleName()+".checkSeq.03", 
							String.format(ResManager.loadKDString("单据体【%1$s】中行号 %2$s 未标记为已删除，但未被加载到数据包，不知产生原因。但如果继续编辑并保存，会自动删除此行，从而导致数据丢失。请放弃本次修改，重新打开单据进行编辑，抱歉。", "ModelDataTable_1", "bos-entity-core", new Object[0]),
							prop.getDisplayName() == null? prop.getName() : prop.getDisplayName().toString(), seqs.get(0))), new Object[0]);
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

}
