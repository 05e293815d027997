/*
 * Keeps filter and sort state for entry rows cached in a database table, where each row is keyed
 * by page id, entry key and entry id and carries its original 1-based fseq. filterFromTemp
 * deserializes the cached rows, evaluates the filter formula on each, and writes fisfilter plus up
 * to three sort values. sortFilterRows then gives consecutive ffilterseq numbers to the passing
 * rows in sort order. The read methods use ffilterseq to page through the filtered view and to map
 * between zero-based row indexes and the two sequences, so they see a filtered order only after
 * both writers have run for the same page and entry.
 */
package kd.bos.entity.cache;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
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
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;

/**
 * Every method opens an EntityTraceSpan in try-with-resources and builds trace tags only when the
 * span is realtime.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
final class ModelDataTable {

	// Value bound to fpageid in every statement, so all reads and writes are confined to this
	// page's rows.
	private String pageId;
	// Supplies the database route key for every statement and the name used in trace tags; it is
	// also the model the filter formula is evaluated against.
	private MainEntityType dt;
	// Loads referenced data into the deserialized rows before the formula runs, so expressions
	// over reference fields have values to read.
	private IRefrencedataProvider refProvide;

	// 按过滤条件计算临时表中各行的过滤标记与排序值，并回写临时表
	public void filterFromTemp(EntryProp prop, EntryQueryParser parser) {
		// 从临时表读取行数据
		try (EntityTraceSpan ts = EntityTracer.create("TableCache", "filterFromTemp")) {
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
			List<Object[]> updateParams = new ArrayList<>(5000);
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
								"ModelDataTable_0", "bos-entity-core"));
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
				if (updateParams.size() >= 5000) {
					sqlList.add(new SqlAndParams(updateSql, updateParams, true));
					updateParams = new ArrayList<>(5000);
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
				ts.addLocaleTag("dt.name", dt.getName() + "." + prop.getName());
				ts.addLocaleTag("filter", parser.getFormula());
				ts.addLocaleTag("orderby", parser.getOrderByDbTable());
				ts.addLocaleTag("scan.rows", rowsFromTable.size());
				ts.addLocaleTag("pass.rows", rowCount);
				// One batchsize tag per batch records how many rows that batch updated.
				for (int i = 0; i < sqlList.size(); i++) {
					ts.addLocaleTag("batchsize" + i, sqlList.get(i).batchExecuteParams.size());
				}
			}
		}
	}

	public void sortFilterRows(EntryProp prop, EntryQueryParser parser) {
		try (EntityTraceSpan ts = EntityTracer.create("TableCache", "sortFilterRows")) {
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
					5000, getTableName(), orderby);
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
						List<Object> list = new ArrayList<>(5000);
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
				ts.addLocaleTag("dt.name", dt.getName() + "." + prop.getName());
				ts.addLocaleTag("orderby", orderby);
				ts.addLocaleTag("top", parser.getTop());
				// seq - 1 is the number of rows that received an ffilterseq.
				ts.addLocaleTag("pass.rows", seq - 1);
				for (int i = 0; i < sqlList.size(); i++) {
					ts.addLocaleTag("batchsize" + i, sqlList.get(i).batchExecuteParams.size());
				}
			}
		}
	}
	
	// Returns the highest ffilterseq among non-deleted passing rows, or 0 when there are none;
	// since sortFilterRows numbers from 1 without gaps, this equals how many rows it numbered.
	public int readFilterEntryRowCount(String entryKey) {
		try (EntityTraceSpan ts = EntityTracer.create("TableCache", "readFilterEntryRowCount")) {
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
		try (EntityTraceSpan ts = EntityTracer.create("TableCache", "readFilterEntryRows")) {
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
		try (EntityTraceSpan ts = EntityTracer.create("TableCache", "readFilterEntryRowKeys")) {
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
		try (EntityTraceSpan ts = EntityTracer.create("TableCache", "readFilterSeqByRowKeys")) {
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
		try (EntityTraceSpan ts = EntityTracer.create("TableCache", "readFilterSortByRowKeys")) {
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
								Integer filterSeq = resultSet.getInt(1);
								// The values kept are 1-based fseq, not converted back to
								// zero-based indexes, and a row whose fseq reads as 0 is dropped.
								if (filterSeq != null && filterSeq > 0) {
									list.add(filterSeq);
								}
							}
							return list;
						}
					});
		}
	}
}
