/*
 * Keeps a per-page cache table of entry rows in step with in-memory form data by turning changes
 * into batched, parameterised SQL (`SqlAndParams`). Each public method builds its statement list
 * and runs it on the database route of the main entity type held in `dt`. `updateChanged`,
 * `updateRows`, `updateRowsFromDb` and `clear` run their list in a new transaction that is rolled
 * back on any error, while `resetFilterRows` and `filterFromDb` run outside a transaction.
 * `filterFromDb` only sets `fisfilter` to "1" on matching rows and never clears it, so
 * `resetFilterRows` must run first or flags from an earlier filter stay set.
 */
package kd.bos.entity.cache;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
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
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 操作cache数据表的相关逻辑
 */
final class ModelDataTable {
	/**
	 * Bound to `fpageid` in the statements built here, so they touch only this page's cached rows.
	 */
	private String pageId;
	/**
	 * Main entity type: its DB route key picks the database for every statement, and its name is
	 * the entity queried in `filterFromDb`.
	 */
	private MainEntityType dt;

	/**
	 * 更新缓存,持久化变化的根节点和子节点
	 */
	public void updateChanged(DynamicObject rootDataEntity, Map<String, Map<Integer /*rowIndex*/, DynamicObject>> localEntryRows) {
		try (EntityTraceSpan span = EntityTracer.create("TableCache", "updateChanged")) {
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
				IDataEntityProperty seqProp = (IDataEntityProperty) entryType.getProperties().get("seq");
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
		try  (EntityTraceSpan span = EntityTracer.create("TableCache", "updateRows")) {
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
		try  (EntityTraceSpan span = EntityTracer.create("TableCache", "updateRowsFromDb")) {
			List<SqlAndParams> sqlList = new ArrayList<>(8);
			//子实体表
			IDataEntityType entryType = prop.getItemType();
			IDataEntityProperty entryIdProp = entryType.getPrimaryKey();
			IDataEntityProperty seqProp = (IDataEntityProperty) entryType.getProperties().get("seq");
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
		try  (EntityTraceSpan span = EntityTracer.create("TableCache", "clear")) {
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
		try  (EntityTraceSpan span = EntityTracer.create("TableCache", "resetFilterRows")) {
			span.addTag("dt.name", dt.getName() + "." + span.getName());
			// Resets the flag to "0" and the filter sequence to 0 for every row of this page and
			// entry.
			String updateSql = String.format("UPDATE %s  SET fisfilter = ?, ffilterseq = ?  WHERE fpageid = ? and fentrykey = ?",  getTableName());
			SqlParameter[] updateParams = new SqlParameter[4];
			updateParams[0] = new SqlParameter("fisfilter", 1/*char*/, "0");
			updateParams[1] = new SqlParameter("ffilterseq", 4/*int*/, 0);
			updateParams[2] = new SqlParameter("fpageid", 12/*varchar*/, pageId);
			updateParams[3] = new SqlParameter("fentrykey", 12/*varchar*/, prop.getName());
			// `notSupported` runs the update outside any caller transaction.
			try (TXHandle txHandle = TX.notSupported()) {
				DB.execute(new DBRoute(dt.getDBRouteKey()), updateSql, updateParams);
			}
		}
	}

	//过滤或排序，其实就是批量更新
	public void filterFromDb(EntryProp prop, Object pkValue, EntryQueryParser parser) {
		try  (EntityTraceSpan span = EntityTracer.create("TableCache", "filterFromDb")) {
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
			List<Object[]> updateParams = new ArrayList<>(5000);
			SqlParameter isFilterParam = new SqlParameter("fisfilter", 1/*char*/, "1");
			SqlParameter pageParam = new SqlParameter("fpageid", 12, pageId);
			SqlParameter entryKeyParam = new SqlParameter("fentrykey", 12, prop.getName());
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
							params[i] = new SqlParameter(sortField.getAlias(), -9/*nvarchar*/, sortField.formatValue(row));
						}
					}
					params[paramCount - 3] = pageParam;
					params[paramCount - 2] = entryKeyParam;
					// The entry id is bound as varchar or bigint to match the key type.
					if (this.isStrPK()) {
						params[paramCount - 1] = new SqlParameter("fentryid", 12/*varchar*/, row.getString(0));
					} else {
						params[paramCount - 1] = new SqlParameter("fentryid", -5/*bigint*/, row.getLong(0));
					}
					updateParams.add(params);
					// Flushes a batch at 5000 rows; for example, 12000 matching rows give batches
					// of 5000, 5000 and 2000.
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
			// Each batch runs in its own `notSupported` scope, so batches already run stay applied
			// if a later one fails.
			for (SqlAndParams sql : sqlList) {
				try (TXHandle txHandle = TX.notSupported()) {
					sql.execute(dbRoute);
				}
			}
			// Query details, matched row count and batch sizes are tagged only for realtime spans.
			if(span.isRealtime()) {
				span.addLocaleTag("dt.name", dt.getName() + "." + prop.getName());
				span.addLocaleTag("select", selectFields);
				span.addLocaleTag("filter", filter);
				span.addLocaleTag("orderby", orderBy);
				span.addLocaleTag("top", parser.getTop());
				span.addLocaleTag("pass.rows", rowCount);
				for(int i = 0; i < sqlList.size(); i ++) {
					span.addLocaleTag("batchsize" + i, sqlList.get(i).batchExecuteParams.size());
				}
			}
		}
	}
}
