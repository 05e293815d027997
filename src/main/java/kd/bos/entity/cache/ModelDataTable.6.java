/*
 * Builds the SQL statements that keep a page-scoped cache table in step with a form's entry rows.
 * Each statement comes back as a SqlAndParams holding the text and either one parameter array or a
 * list of them. Every statement is keyed by pageId and entry key, and row-level statements also by
 * entry id, so one page's rows never mix with another's. buildSqlUpdateEntryRows is the central
 * path: it reads the cached rows, diffs them against the in-memory collection, and emits delete
 * flags, sequence shifts, inserts and updates in that order. Nothing here runs SQL; the returned
 * lists are ordered so that later statements depend on the seqs set by earlier ones.
 */
package kd.bos.entity.cache;
import java.sql.Types;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.SqlParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.VarcharProp;
import kd.bos.service.KDDateUtils;

final class ModelDataTable{

	/**
	 * Page identifier written to fpageid and used in every WHERE clause, so all rows built here
	 * belong to one page's cache.
	 */
	private String pageId;

	/**
	 * Main entity type; only its name is used, stored as fentitynumber on inserted rows.
	 */
	private MainEntityType dt;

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
		String seqInsertEntry = String.format("INSERT INTO %s  (fpageid, fentitynumber, fentrykey, fbillid, fentryid,  fseq_old, fseq, fdata, fdirtyflag, fischanged,  fisnew, fisload, fisbatch1, fisfilter, ffilterseq,  fcreatetime)  VALUES (?,?,?,?,?,  ?,?,?,?,?,  ?,?,?,?,?, ?)", getTableName());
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

		return new SqlAndParams(seqInsertEntry,paramInsertEntry);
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
		String sqlUpdateRoot = String.format("UPDATE %s  SET fseq =?, fdata = ?, fdirtyflag = ?, fischanged = ?, fisload = ?, fisbatch1 = ?  WHERE fpageid = ? and fentrykey = ? and fentryid = ?", getTableName());
		SqlParameter[] paramUpdateRoot=new SqlParameter[9];
		paramUpdateRoot[0]=new SqlParameter("fseq",Types.INTEGER,seq);
		paramUpdateRoot[1] =new SqlParameter("fdata",Types.VARCHAR,data);
		paramUpdateRoot[2] =new SqlParameter("fdirtyflag",Types.VARCHAR,"{}");
		paramUpdateRoot[3] =new SqlParameter("fischanged",Types.CHAR,"0");
		paramUpdateRoot[4] =new SqlParameter("fisload",Types.CHAR,"1");
		paramUpdateRoot[5] =new SqlParameter("fisbatch1",Types.CHAR,"1");
		paramUpdateRoot[6] =new SqlParameter("fpageid",Types.VARCHAR,this.pageId);
		paramUpdateRoot[7] =new SqlParameter("fentrykey",Types.VARCHAR,entryKey);
		paramUpdateRoot[8] =new SqlParameter("fentryid",this.isStrPK()?Types.VARCHAR:Types.BIGINT,entityId);
		return new SqlAndParams(sqlUpdateRoot,paramUpdateRoot);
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
		String sqlUpdateRoot = String.format("UPDATE %s  SET fseq =?, fdata = ?, fdirtyflag = ?, fischanged = ?, fisload = ?, fisnew = ?  WHERE fpageid = ? and fentrykey = ? and fentryid = ?", getTableName());
		SqlParameter[] paramUpdateRoot=new SqlParameter[9];
		paramUpdateRoot[0]=new SqlParameter("fseq",Types.INTEGER,seq);
		paramUpdateRoot[1] =new SqlParameter("fdata",Types.VARCHAR,data);
		paramUpdateRoot[2] =new SqlParameter("fdirtyflag",Types.VARCHAR,dirtyFlag);
		paramUpdateRoot[3] =new SqlParameter("fischanged",Types.CHAR,changed?"1":"0");
		paramUpdateRoot[4] =new SqlParameter("fisload",Types.CHAR,"1");
		paramUpdateRoot[5] =new SqlParameter("fisnew",Types.CHAR,isNew?"1":"0");
		paramUpdateRoot[6] =new SqlParameter("fpageid",Types.VARCHAR,this.pageId);
		paramUpdateRoot[7] =new SqlParameter("fentrykey",Types.VARCHAR,entryKey);
		paramUpdateRoot[8] =new SqlParameter("fentryid",this.isStrPK()?Types.VARCHAR:Types.BIGINT,entityId);
		return new SqlAndParams(sqlUpdateRoot,paramUpdateRoot);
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
			DynamicObject entryRow=(DynamicObject)entryRows.get(i);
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

}
