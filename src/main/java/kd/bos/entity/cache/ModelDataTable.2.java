/*
 * Keeps a per-page working copy of a main entity's data in a database table. Rows are keyed by
 * fpageid and fentrykey and ordered within an entry by a 1-based fseq column, while callers pass
 * 0-based row indices. initTable clears and rebuilds the page's rows from a loaded entity, copying
 * stored rows for paged entries, and updateAll later writes the entity's current state back. The
 * other methods edit one entry's rows in place: soft-deleting through fisdel, filtering row
 * indices, swapping rows and moving blocks by rewriting fseq. Every writing method runs its
 * statements in its own new transaction on the route taken from the dt field.
 */
package kd.bos.entity.cache;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.service.KDDateUtils;

final class ModelDataTable {

	/**
	 * Limits every statement to this page's rows through the fpageid condition.
	 */
	private String pageId;

	/**
	 * Supplies the DB route key for every transaction; initTable and updateAll shadow the name
	 * with a local entity type but still route through this field.
	 */
	private MainEntityType dt;

	/**
	 * 主键是否是字符串
	 */
	private Boolean pkIsStr;

	/**
	 * Soft-deletes every row of the entry on this page by setting fisdel to '1' instead of
	 * removing it, so the reads below that filter on fisdel '0' no longer see those rows.
	 */
	public void deleteEntry(String entryKey) {
		try (EntityTraceSpan span = EntityTracer.create("TableCache", "deleteEntry")) {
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
		try (EntityTraceSpan span = EntityTracer.create("TableCache", "checkDelEntryRows")) {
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
		try (EntityTraceSpan span = EntityTracer.create("TableCache", "swapEntryRow")) {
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
			// startIndex gain len, and moveLen is -len, so a parked -s returns as s - len.
			String toBeforeSql = String.format("UPDATE %s  SET fseq = fseq + ? "//
					+ " WHERE fpageid = ? and fentrykey = ? and fseq >= ? and fseq <= ?", getTableName());
			SqlParameter[] toBeforeParams = new SqlParameter[5];
			toBeforeParams[0] = new SqlParameter("len", java.sql.Types.INTEGER, len);
			toBeforeParams[1] = pageParam;
			toBeforeParams[2] = entryKeyParam;
			toBeforeParams[3] = new SqlParameter("fseq1", java.sql.Types.INTEGER, (toIndex + 1));
			toBeforeParams[4] = new SqlParameter("fseq2", java.sql.Types.INTEGER, (startIndex));
			sqlList.add(new SqlAndParams(toBeforeSql, toBeforeParams));
			moveLen = -1 * len;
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
		try (EntityTraceSpan span = EntityTracer.create("TableCache", "initTable")) {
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
				IDataEntityProperty seqProp = (IDataEntityProperty) entryProp.getItemType().getProperties().get("seq");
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

						SqlAndParams sqlObject = buildSqlInsertEntryRow(entryProp.getName(), entryRow, entryIdProp, seqProp, false, true, 0, currTime);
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
		try (EntityTraceSpan span = EntityTracer.create("TableCache", "updateAll")) {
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

}
