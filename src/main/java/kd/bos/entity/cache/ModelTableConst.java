/*
 * Column names and SQL templates for the database tables that cache form model data. Each page has
 * one root row and entry rows keyed by page id, entry key and entry id. Every statement is a
 * template: String.format first fills its %s slots, mostly with the table name, and the ? slots
 * are then bound as statement parameters in the order they appear. Row order lives in fseq and the
 * filtered view's order in ffilterseq, and several updates shift ranges of these numbers to open
 * or close gaps. Rows can be flagged deleted in fisdel rather than removed, so most reads bind
 * that flag as a parameter.
 */
package kd.bos.entity.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only constants and a private constructor, and is package-private, so only code in
 * kd.bos.entity.cache reads these strings.
 */
class ModelTableConst
{
	/**
	 * Both tables share the layout of CREATE_TABLE_SQL. The key column definitions passed when
	 * formatting it decide whether fbillid and fentryid are strings or BIGINT.
	 */
	public static final String TABLE_NAME_LPK = "t_bos_modeldata";
	public static final String TABLE_NAME_SPK = "t_bos_modeldata_spk";
	
	public static final String INDEX_NAME_LPK = "bos_modeldata";
	public static final String INDEX_NAME_SPK = "bos_modeldata_spk";
	
	/**
	 * fpageid is varchar(300) in both the create statement and ALTER_COLUMN_FPAGE, and together
	 * with fentrykey it starts every row condition below.
	 */
	public static final String PAGEID = "fpageid"; // 页面标识
	public static final String ENTITYNUMBER = "fentitynumber"; // 实体编码
	public static final String ENTRYKEY = "fentrykey"; // 分录标识
	public static final String BILLID = "fbillid"; // 实体主键
	public static final String ENTRYID = "fentryid"; // 用来区分分录行的唯一ID
	
	/**
	 * No statement here writes fseq_old after a row is inserted or copied, while fseq is rewritten
	 * by the shift and per-row updates.
	 */
	public static final String SEQ_OLD = "fseq_old"; // 原序号
	public static final String SEQ = "fseq"; // 当前序号
	public static final String DATA = "fdata"; // 存储的分录行数据
	public static final String DIRTYFLAG = "fdirtyflag"; // 脏数据（某字段发生变化）
	
	/** 有变化标记 */
	public static final String ISCHANGED = "fischanged";
	/**
	 * Each flag is a CHAR(1) column defaulting to '0'. The statements never write literal flag
	 * values; they bind them as parameters, so callers fix which values mean set and unset.
	 */
	public static final String ISNEW = "fisnew";// 新增标记
	public static final String ISDEL = "fisdel"; // 删除标记
	public static final String ISLOAD = "fisload"; // 是否已加载
	/** 是否首批行 */
	public static final String ISBATCH1 = "fisbatch1";
	/** 是否数据过滤 */
	public static final String ISFILTER = "fisfilter";
	/** 过滤行序号 */
	public static final String FILTER_SEQ = "ffilterseq";
	/**
	 * Up to three sort values per row, written by SQL_UPDATE_FILTER_ROW_ORDER1 to ORDER3; they can
	 * be named in the free ORDER BY slot of SQL_SEL_FILTER_ROWS_NOSORT.
	 */
	public static final String ORDER1 = "forder1"; // 排序值
	public static final String ORDER2 = "forder2"; // 排序值
	public static final String ORDER3 = "forder3"; // 排序值
	public static final String ORDER = "forder"; // 排序值
	public static final String CREATETIME = "fcreatetime"; // 创建时间
	/**
	 * TCacheSearchString truncates the values it formats to this same width of 2000 characters.
	 */
	public static final String SEARCHFIELD = "fsearchfield"; // 筛选字段的值，最多2000字符
	
	/**
	 * Column definitions for the fbillid and fentryid slots of CREATE_TABLE_SQL: a 100-character
	 * string key defaulting to a single space, or a BIGINT key defaulting to 0, both not null.
	 */
	public static final String STR_PK_DEFINE = "varchar(100)    DEFAULT(' ') not null";
	public static final String LNG_PK_DEFINE = "BIGINT          DEFAULT(0) not null";
	
	/**
	 * Takes four format arguments in order: the table name for the KSQL_USERTABLES existence
	 * check, the table name to create, then the column definitions for fbillid and fentryid, such
	 * as STR_PK_DEFINE or LNG_PK_DEFINE. Because of the existence check it does nothing once the
	 * table exists, so changing columns of an existing table has to go through
	 * TABLE_FIELDS_ADD_SQL or the ALTER statements.
	 */
	public static final String CREATE_TABLE_SQL = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%s') "
			+ "create table %s ( " 
			+ ModelTableConst.PAGEID + "           varchar(300)    DEFAULT(' ') not null, "
			+ ModelTableConst.ENTITYNUMBER + "     varchar(100)    DEFAULT(' ') not null, "
			+ ModelTableConst.ENTRYKEY + "         varchar(100)    DEFAULT(' ') not null, "
			+ ModelTableConst.BILLID + "           %s, " 
			+ ModelTableConst.ENTRYID + "          %s, "
			+ ModelTableConst.SEQ_OLD + "          INT             DEFAULT(0)  not null, "
			+ ModelTableConst.SEQ + "              INT             DEFAULT(0)  not null, "
			+ ModelTableConst.DATA + "             NCLOB                       null, " 
			+ ModelTableConst.DIRTYFLAG + "        varchar(500)    DEFAULT(' ') null, "
			+ ModelTableConst.ISCHANGED + "        CHAR(1)         DEFAULT('0') not null, "
			+ ModelTableConst.ISNEW + "            CHAR(1)         DEFAULT('0') not null, "
			+ ModelTableConst.ISDEL + "            CHAR(1)         DEFAULT('0') not null, "
			+ ModelTableConst.ISLOAD + "           CHAR(1)         DEFAULT('0') not null, "
			+ ModelTableConst.ISBATCH1 + "         CHAR(1)         DEFAULT('0') not null, "
			+ ModelTableConst.ISFILTER + "         CHAR(1)         DEFAULT('0') not null, "
			+ ModelTableConst.FILTER_SEQ + "        INT             DEFAULT(0)   not null, "
			+ ModelTableConst.ORDER1 + "           varchar(100)    DEFAULT(' ') null, "
			+ ModelTableConst.ORDER2 + "           varchar(100)    DEFAULT(' ') null, "
			+ ModelTableConst.ORDER3 + "           varchar(100)    DEFAULT(' ') null, "
			+ ModelTableConst.SEARCHFIELD + "      varchar(2000)    DEFAULT(' ') null, "
			+ ModelTableConst.CREATETIME + "       DATETIME                    null"
			+ ") ";
	
	/**
	 * Widens fpageid to the varchar(300) of the create statement, with the table name as the only
	 * format argument. Unlike the other schema statements it has no existence guard.
	 */
	public static final String ALTER_COLUMN_FPAGE = "ALTER TABLE %s ALTER COLUMN " + ModelTableConst.PAGEID +" varchar(300)";

	public static final int FPAGE_LENGTH_100 = 100;

	/**
	 * Reads a column's declared character length from INFORMATION_SCHEMA. The format arguments are
	 * the table name and then the column name, both placed inside quoted literals.
	 */
	public static final String GET_FIELD_LENGTH = "SELECT CHARACTER_MAXIMUM_LENGTH FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = '%s' and COLUMN_NAME = '%s'";

	/**
	 * Maps a column key to the ALTER TABLE ADD statement for that column, and each statement takes
	 * the table name as its only format argument. fbillid and fentryid appear under _str and _int
	 * suffixed keys that pick a varchar(100) or BIGINT column, so the caller must use the suffix
	 * matching the table's key type. None of these statements checks whether the column already
	 * exists.
	 */
	public static final Map<String, String> TABLE_FIELDS_ADD_SQL = new HashMap<>();
	
	/**
	 * Runs once during class initialization, before any caller can read TABLE_FIELDS_ADD_SQL.
	 */
	static
	{
		TABLE_FIELDS_ADD_SQL.put(ModelTableConst.PAGEID, "ALTER TABLE %s ADD " + ModelTableConst.PAGEID + "           varchar(300)    DEFAULT(' ') not null;");
		TABLE_FIELDS_ADD_SQL.put(ModelTableConst.ENTITYNUMBER, "ALTER TABLE %s ADD " + ModelTableConst.ENTITYNUMBER + "     varchar(100)    DEFAULT(' ') not null;");
		TABLE_FIELDS_ADD_SQL.put(ModelTableConst.ENTRYKEY, "ALTER TABLE %s ADD " + ModelTableConst.ENTRYKEY + "         varchar(100)    DEFAULT(' ') not null;");
		
		// Unlike CREATE_TABLE_SQL, these added key columns omit not null.
		TABLE_FIELDS_ADD_SQL.put(ModelTableConst.BILLID + "_str", "ALTER TABLE %s ADD " + ModelTableConst.BILLID + "         varchar(100)    DEFAULT(' ')");
		TABLE_FIELDS_ADD_SQL.put(ModelTableConst.BILLID + "_int", "ALTER TABLE %s ADD " + ModelTableConst.BILLID + "         BIGINT          DEFAULT(0)");
		TABLE_FIELDS_ADD_SQL.put(ModelTableConst.ENTRYID + "_str", "ALTER TABLE %s ADD " + ModelTableConst.ENTRYID + "        varchar(100)    DEFAULT(' ')");
		TABLE_FIELDS_ADD_SQL.put(ModelTableConst.ENTRYID + "_int", "ALTER TABLE %s ADD " + ModelTableConst.ENTRYID + "        BIGINT          DEFAULT(0)");
		
		TABLE_FIELDS_ADD_SQL.put(ModelTableConst.SEQ_OLD, "ALTER TABLE %s ADD " + ModelTableConst.SEQ_OLD + "          INT             DEFAULT(0)  not null");
		TABLE_FIELDS_ADD_SQL.put(ModelTableConst.SEQ, "ALTER TABLE %s ADD " + ModelTableConst.SEQ + "              INT             DEFAULT(0)  not null");
		TABLE_FIELDS_ADD_SQL.put(ModelTableConst.DATA, "ALTER TABLE %s ADD " + ModelTableConst.DATA + "             NCLOB                       null");
		
		TABLE_FIELDS_ADD_SQL.put(ModelTableConst.DIRTYFLAG, "ALTER TABLE %s ADD " + ModelTableConst.DIRTYFLAG + "        varchar(500)    DEFAULT(' ') null");
		
		TABLE_FIELDS_ADD_SQL.put(ModelTableConst.ISCHANGED, "ALTER TABLE %s ADD " + ModelTableConst.ISCHANGED + "        CHAR(1)         DEFAULT('0') not null");
		TABLE_FIELDS_ADD_SQL.put(ModelTableConst.ISNEW, "ALTER TABLE %s ADD " + ModelTableConst.ISNEW + "            CHAR(1)         DEFAULT('0') not null");
		TABLE_FIELDS_ADD_SQL.put(ModelTableConst.ISDEL, "ALTER TABLE %s ADD " + ModelTableConst.ISDEL + "            CHAR(1)         DEFAULT('0') not null");
		TABLE_FIELDS_ADD_SQL.put(ModelTableConst.ISLOAD, "ALTER TABLE %s ADD " + ModelTableConst.ISLOAD + "           CHAR(1)         DEFAULT('0') not null");
		TABLE_FIELDS_ADD_SQL.put(ModelTableConst.ISBATCH1, "ALTER TABLE %s ADD " + ModelTableConst.ISBATCH1 + "         CHAR(1)         DEFAULT('0') not null");
		TABLE_FIELDS_ADD_SQL.put(ModelTableConst.ISFILTER, "ALTER TABLE %s ADD " + ModelTableConst.ISFILTER + "         CHAR(1)         DEFAULT('0') not null");

		// fcreatetime is nullable here and in the create statement, and SQL_CLEAR_EXPIRE's <
		// comparison never matches a null value.
		TABLE_FIELDS_ADD_SQL.put(ModelTableConst.CREATETIME, "ALTER TABLE %s ADD " + ModelTableConst.CREATETIME + "       DATETIME                    null");
	}
	
	/**
	 * Adds fsearchfield only when KSQL_USERCOLUMNS shows the column missing, so it does nothing
	 * once the column exists. Both format arguments are the table name, and the column name is
	 * written literally rather than through SEARCHFIELD.
	 */
	public static final String ADD_COLUMN_FSEARCHFIELD_SQL = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS "
			+ "WHERE KSQL_COL_TABNAME = '%s' AND KSQL_COL_NAME ='fsearchfield') "
			+ "ALTER TABLE %s ADD (fsearchfield varchar(2000)    DEFAULT(' ') null)";
	
	/**
	 * Each index statement takes three format arguments: the name part in the KSQL_INDEXES check,
	 * the same part in the created index name, then the table. The first two must be equal, or the
	 * check never finds the index it creates. For example, passing t_x for all three creates
	 * idx_t_x_pg on t_x.
	 */
	public static final String SQL_CREATE_IDX_PAGEID = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES "
			+ " WHERE KSQL_INDNAME = 'idx_%s_pg') "
			+ " create index idx_%s_pg on %s (" + ModelTableConst.PAGEID + " ASC)";
	
	public static final String SQL_CREATE_IDX_ENTRYKEY = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES "
			+ " WHERE KSQL_INDNAME = 'idx_%s_ekey') "
			+ " create index idx_%s_ekey on %s (" + ModelTableConst.ENTRYKEY + " ASC)";
	
	public static final String SQL_CREATE_IDX_ENTRYID = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES "
			+ " WHERE KSQL_INDNAME = 'idx_%s_eid') "
			+ " create index idx_%s_eid on %s(" + ModelTableConst.ENTRYID + " ASC)";
	
	/**
	 * fseq and ffilterseq have their own indexes because the paging reads select half-open ranges
	 * of them, for example fseq >= 100 and fseq < 150 for a 50-row page.
	 */
	public static final String SQL_CREATE_IDX_SEQ = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES "
			+ " WHERE KSQL_INDNAME = 'idx_%s_seq') "
			+ " create index idx_%s_seq on %s (" + ModelTableConst.SEQ + " ASC)";
	
	public static final String SQL_CREATE_IDX_FILTERSEQ = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES "
			+ " WHERE KSQL_INDNAME = 'idx_%s_flt') "
			+ " create index idx_%s_flt on %s (" + ModelTableConst.FILTER_SEQ + " ASC)";
	
	/**
	 * This composite index matches the fpageid, fentrykey and fentryid condition of the per-row
	 * updates such as SQL_UPDATE_ENTRY_DATA and SQL_UPDATE_ISDEL_BY_ENTRYID.
	 */
	public static final String SQL_CREATE_IDX_UN = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES "
			+ " WHERE KSQL_INDNAME = 'idx_%s_un') "
			+ " create index idx_%s_un on %s (" + ModelTableConst.PAGEID + " ASC, " + ModelTableConst.ENTRYKEY + " ASC, " + ModelTableConst.ENTRYID + " ASC)";
	
	/**
	 * Removes every row of one page, root and entries alike, and binds only the page id. The %S
	 * conversion makes String.format upper-case the table name.
	 */
	public static final String SQL_CLEAR = " DELETE FROM %S WHERE " + ModelTableConst.PAGEID + " = ? ";
	/**
	 * Removes rows of all pages whose fcreatetime is before the bound time.
	 */
	public static final String SQL_CLEAR_EXPIRE = " DELETE FROM %S WHERE " + ModelTableConst.CREATETIME + " < ? ";
	
	// 根表相关
	public static final String SQL_INSERT_ROOT = "INSERT INTO %s " 
			+ " (" + ModelTableConst.PAGEID + ", " + ModelTableConst.ENTITYNUMBER + ", " + ModelTableConst.ENTRYKEY + ", "
			+ ModelTableConst.BILLID + ", " + ModelTableConst.DATA + ",  " + ModelTableConst.CREATETIME +") "
			+ " VALUES (?,?,?,?,?, ?)";
	/**
	 * Binds fdata first, then page id and entry key. It finds the root row by entry key alone,
	 * matching the rows SQL_INSERT_ROOT writes without an fentryid.
	 */
	public static final String SQL_UPDATE_ROOT = "UPDATE %s"
			+ " SET " + ModelTableConst.DATA + " = ?"
			+ " WHERE " + ModelTableConst.PAGEID + " = ? and " + ModelTableConst.ENTRYKEY + " = ? ";
	
	// 按分录复制数据
	public static final String SQL_COPY_ENTRY = "INSERT INTO %s "
			+ " (" + ModelTableConst.PAGEID + ", " + ModelTableConst.ENTITYNUMBER + ", " + ModelTableConst.ENTRYKEY + ", " 
			+ ModelTableConst.BILLID + ", " + ModelTableConst.ENTRYID + ", " + ModelTableConst.SEQ_OLD + ", " + ModelTableConst.SEQ + ", " + ModelTableConst.CREATETIME
			+ ") SELECT '%s' as " + ModelTableConst.PAGEID + ",  '%s' as " + ModelTableConst.ENTITYNUMBER 
			+ ",  '%s' as " + ModelTableConst.ENTRYKEY + ",  %s as " + ModelTableConst.BILLID 
			+ ",  %s as " + ModelTableConst.ENTRYID + ",  %s as " + ModelTableConst.SEQ_OLD + ",  %s as " + ModelTableConst.SEQ 
			+ ",  NOW() as " + ModelTableConst.CREATETIME
			+ "  from %s where %s = ? ";
	/**
	 * Binds sixteen parameters in column order: page id, entity number, entry key, bill id, entry
	 * id, old seq, seq, data, dirty flag, changed, new, loaded, batch1, filter, filter seq and
	 * create time. fisdel is not listed, so the new row takes its default '0'. Unlike
	 * SQL_COPY_ENTRY, which fills page, entity and entry key through format slots and takes
	 * fcreatetime from NOW(), this binds every value.
	 */
	public static final String SQL_INSERT_ENTRY_DATA = "INSERT INTO %s "
			+ " (" + ModelTableConst.PAGEID + ", " + ModelTableConst.ENTITYNUMBER + ", " + ModelTableConst.ENTRYKEY + ", " + ModelTableConst.BILLID + ", " + ModelTableConst.ENTRYID + ", "
			+ " "+ ModelTableConst.SEQ_OLD + ", " + ModelTableConst.SEQ + ", " + ModelTableConst.DATA + ", " + ModelTableConst.DIRTYFLAG + ", " + ModelTableConst.ISCHANGED + ", "
			+ " " + ModelTableConst.ISNEW + ", " + ModelTableConst.ISLOAD + ", " + ModelTableConst.ISBATCH1 + ", " + ModelTableConst.ISFILTER + ", " + ModelTableConst.FILTER_SEQ + ", "
			+ " " + ModelTableConst.CREATETIME 
			+ ") "
			+ " VALUES (?,?,?,?,?, "
			+ " ?,?,?,?,?, "
			+ " ?,?,?,?,?, ?)";
	/**
	 * Binds seq, data, dirty flag, changed, loaded and new, then page id, entry key and entry id
	 * to find the row.
	 */
	public static final String SQL_UPDATE_ENTRY_DATA = "UPDATE %s "
			+ " SET " + ModelTableConst.SEQ + " =?, " + ModelTableConst.DATA + " = ?, " + ModelTableConst.DIRTYFLAG + " = ?, " 
			+ ModelTableConst.ISCHANGED + " = ?, " + ModelTableConst.ISLOAD + " = ?, " + ModelTableConst.ISNEW +  " = ? "
			+ " WHERE " + ModelTableConst.PAGEID + " = ? and " + ModelTableConst.ENTRYKEY + " = ? and " + ModelTableConst.ENTRYID + " = ?";
	/**
	 * Same shape as SQL_UPDATE_ENTRY_DATA, but the sixth parameter sets fisbatch1 instead of
	 * fisnew and fisnew is left unchanged.
	 */
	public static final String SQL_UPDATE_ENTRY_DATA_INIT = "UPDATE %s "
			+ " SET " + ModelTableConst.SEQ + " =?, " + ModelTableConst.DATA + " = ?, " + ModelTableConst.DIRTYFLAG + " = ?, " 
			+ ModelTableConst.ISCHANGED + " = ?, " + ModelTableConst.ISLOAD + " = ?, " + ModelTableConst.ISBATCH1 +  " = ? "
			+ " WHERE " + ModelTableConst.PAGEID + " = ? and " + ModelTableConst.ENTRYKEY + " = ? and " + ModelTableConst.ENTRYID + " = ?";
	// 指定分录，插入行后，后移后续行序号
	public static final String SQL_UPDATE_SEQ_ADDROWS = "UPDATE %s "
			+ " SET " + ModelTableConst.SEQ + " = " + ModelTableConst.SEQ + " + ? "
			+ " WHERE " + ModelTableConst.PAGEID + " = ? and " + ModelTableConst.ENTRYKEY + " = ? and " + ModelTableConst.SEQ + " >= ? ";
	// 指定分录，删除行后，前移后续行序号
	public static final String SQL_UPDATE_SEQ_DELROWS = "UPDATE %s "
			+ " SET " + ModelTableConst.SEQ + " = " + ModelTableConst.SEQ + " - ? "
			+ " WHERE " + ModelTableConst.PAGEID + " = ? and " + ModelTableConst.ENTRYKEY + " = ? and " + ModelTableConst.SEQ + " >= ?";
	// 指定分录，调整序号区间内的行序号
	public static final String SQL_UPDATE_SEQ_RANGE = "UPDATE %s "
			+ " SET " + ModelTableConst.SEQ + " = " + ModelTableConst.SEQ + " + ? "
			+ " WHERE " + ModelTableConst.PAGEID + " = ? and " + ModelTableConst.ENTRYKEY + " = ? and " + ModelTableConst.SEQ + " >= ? and " + ModelTableConst.SEQ + " <= ?";
	// 指定分录，将序号区间内的序号取反后加偏移
	public static final String SQL_UPDATE_SEQ_TEMP = "UPDATE %s "
			+ " SET " + ModelTableConst.SEQ + " = (" + ModelTableConst.SEQ + " * -1) + ? "
			+ " WHERE " + ModelTableConst.PAGEID + " = ? and " + ModelTableConst.ENTRYKEY + " = ? and " + ModelTableConst.SEQ + " >= ? and " + ModelTableConst.SEQ + " <= ?";

	// 指定分录，插入行后，后移后续行过滤序号
	public static final String SQL_UPDATE_FILTERSEQ_ADDROWS = "UPDATE %s "
			+ " SET " + ModelTableConst.FILTER_SEQ + " = " + ModelTableConst.FILTER_SEQ + " + ? "
			+ " WHERE " + ModelTableConst.PAGEID + " = ? and " + ModelTableConst.ENTRYKEY + " = ? and " + ModelTableConst.FILTER_SEQ + " >= ? ";

	/**
	 * Sets one row's fseq to an absolute value, unlike the relative shifts above. In those,
	 * SQL_UPDATE_SEQ_ADDROWS with amount 2 and start 5 moves seq 5 to 7, and SQL_UPDATE_SEQ_TEMP
	 * with offset 8 over the range 3 to 5 maps 3 to 5, 4 to 4 and 5 to 3, reversing the range.
	 */
	public static final String SQL_UPDATE_SEQ_BY_ENTRYID = "UPDATE %s SET " + ModelTableConst.SEQ + " = ? "
			+ " WHERE " + ModelTableConst.PAGEID + " = ? and " + ModelTableConst.ENTRYKEY + " = ? and " + ModelTableConst.ENTRYID + " = ?";

	/**
	 * Flags one row by entry id. SQL_UPDATE_ISDEL_BY_SEQS covers a half-open range, so binding 5
	 * and 8 flags seqs 5, 6 and 7 but not 8, and SQL_UPDATE_ISDEL_ALL flags the whole entry.
	 */
	public static final String SQL_UPDATE_ISDEL_BY_ENTRYID = "UPDATE %s SET " + ModelTableConst.ISDEL + " = ? "
			+ " WHERE " + ModelTableConst.PAGEID + " = ? and " + ModelTableConst.ENTRYKEY + " = ? and " + ModelTableConst.ENTRYID + " = ?";
	// 批量更新满足条件的序号内的数据，全部标记为删除
	public static final String SQL_UPDATE_ISDEL_BY_SEQS = "UPDATE %s SET " + ModelTableConst.ISDEL + " = ? "
			+ " WHERE " + ModelTableConst.PAGEID + " = ? and " + ModelTableConst.ENTRYKEY + " = ? and " + ModelTableConst.SEQ + " >= ? and " + ModelTableConst.SEQ + " < ?";
	// 批量更新指定分录数据，全部标记为删除
	public static final String SQL_UPDATE_ISDEL_ALL = "UPDATE %s SET " + ModelTableConst.ISDEL + " = ? "
			+ " WHERE " + ModelTableConst.PAGEID + " = ? and " + ModelTableConst.ENTRYKEY + " = ? ";

	/**
	 * Physically removes all rows of one entry in one page, including rows flagged in fisdel. It
	 * binds page id and then entry key.
	 */
	public static final String SQL_DEL_ENTRY_ALL = "DELETE FROM %s where " + ModelTableConst.PAGEID + " = ? and " + ModelTableConst.ENTRYKEY + " = ? ";
	
	public static final String SQL_SEL_ROOT = "SELECT " + ModelTableConst.DATA + "  FROM %s "
			+ " WHERE " + ModelTableConst.PAGEID + " = ? and " + ModelTableConst.ENTRYKEY + " = ? ";
	/**
	 * Counts only rows whose fisdel equals the bound value, so the same statement gives either the
	 * live or the deleted row count.
	 */
	public static final String SQL_SELECT_ENTRY_COUNT = "SELECT count(*) FROM %s "
			+ " WHERE " + ModelTableConst.PAGEID + " = ? and " + ModelTableConst.ENTRYKEY + " = ? and " + ModelTableConst.ISDEL + " = ? ";
	/**
	 * TOP 1 with descending order gives the largest fseq among rows with the bound fisdel value.
	 * An empty entry returns no row at all, which is distinct from a seq of 0.
	 */
	public static final String SQL_SELECT_MAX_SEQ = "SELECT TOP 1 " + ModelTableConst.SEQ + " FROM %s "
			+ " WHERE " + ModelTableConst.PAGEID + " = ? and " + ModelTableConst.ENTRYKEY + " = ? and " + ModelTableConst.ISDEL + " = ? "
			+ " ORDER BY " + ModelTableConst.SEQ + " desc";
	/**
	 * Same as SQL_SELECT_MAX_SEQ, but also restricted by the bound fisbatch1 value.
	 */
	public static final String SQL_SELECT_BATCH1_MAX_SEQ = "SELECT TOP 1 " + ModelTableConst.SEQ + " FROM %s "
			+ " WHERE " + ModelTableConst.PAGEID + " = ? and " + ModelTableConst.ENTRYKEY + " = ? and " + ModelTableConst.ISDEL + " = ? and " + ModelTableConst.ISBATCH1 + " = ? "
			+ " ORDER BY " + ModelTableConst.SEQ + " desc";
	/**
	 * Returns rows where any of fisbatch1, fischanged, fisnew or fisdel equals its bound value,
	 * ordered by fseq, and binds page id, entry key and then the four flag values. The row-reading
	 * selects that follow list the same seven columns in the same order, so one reader can map all
	 * of them.
	 */
	public static final String SQL_SEL_ENTRY_ALL = "SELECT " + ModelTableConst.ENTRYID + ", " + ModelTableConst.SEQ + ", " + ModelTableConst.DATA + ", " 
			+ ModelTableConst.ISBATCH1 + ", " + ModelTableConst.ISCHANGED + ", "+ ModelTableConst.ISNEW + ", " + ModelTableConst.ISDEL 
			+ "  FROM %s "
			+ " WHERE " + ModelTableConst.PAGEID + " = ? and " + ModelTableConst.ENTRYKEY + " = ? "
			+ "and (" + ModelTableConst.ISBATCH1 + " = ? or " + ModelTableConst.ISCHANGED + " = ? or " 
			+ ModelTableConst.ISNEW + " = ? or " + ModelTableConst.ISDEL + " = ?" + ") "
			+ " ORDER BY " + ModelTableConst.SEQ + " asc";
	/** 按删除标记取分录行 */
	public static final String SQL_SEL_ENTRY_DELENTRYROWS = "SELECT " + ModelTableConst.ENTRYID + ", " + ModelTableConst.SEQ + ", " + ModelTableConst.DATA + ", " 
			+ ModelTableConst.ISBATCH1 + ", " + ModelTableConst.ISCHANGED + ", "+ ModelTableConst.ISNEW + ", " + ModelTableConst.ISDEL 
			+ "  FROM %s "
			+ " WHERE " + ModelTableConst.PAGEID + " = ? and " + ModelTableConst.ENTRYKEY + " = ? "
			+ "and " + ModelTableConst.ISDEL + " = ? "
			+ " ORDER BY " + ModelTableConst.SEQ + " asc";
	/** 只取变化分录数据 */
	public static final String SQL_SEL_ENTRY_CHANGED = "SELECT " + ModelTableConst.ENTRYID + ", " + ModelTableConst.SEQ + ", " + ModelTableConst.DATA + ", " + ModelTableConst.ISBATCH1 + ", " + ModelTableConst.ISCHANGED + ", "
			+ ModelTableConst.ISNEW + ", " + ModelTableConst.ISDEL 
			+ "  FROM %s "
			+ " WHERE " + ModelTableConst.PAGEID + " = ? and " + ModelTableConst.ENTRYKEY + " = ? "
			+ "and " + ModelTableConst.ISDEL + " = ? and " + ModelTableConst.ISCHANGED + " = ? "
			+ " ORDER BY " + ModelTableConst.SEQ + " asc";
	/** 取分页数据，按序号索引取值 */
	public static final String SQL_SEL_ROWS_BY_PAGE = "SELECT " + ModelTableConst.ENTRYID + ", " + ModelTableConst.SEQ + ", " + ModelTableConst.DATA + ", " 
			+ ModelTableConst.ISBATCH1 + ", " + ModelTableConst.ISCHANGED + ", " + ModelTableConst.ISNEW + ", " + ModelTableConst.ISDEL 
			+ "   FROM %s "
			+ " WHERE " + ModelTableConst.PAGEID + " = ? and " + ModelTableConst.ENTRYKEY + " = ? "
			+ "and " + ModelTableConst.SEQ + " >= ? "
			+ "and " + ModelTableConst.SEQ + " < ? "
			+ "and " + ModelTableConst.ISDEL + " = ? "
			+ " ORDER BY " + ModelTableConst.SEQ + " asc";
	
	/** 取分页数据，按过滤序号索引取值 */
	public static final String SQL_SEL_FILTER_ROWS_BY_PAGE = "SELECT " + ModelTableConst.ENTRYID + ", " + ModelTableConst.SEQ + ", " + ModelTableConst.DATA + ", " 
			+ ModelTableConst.ISBATCH1 + ", " + ModelTableConst.ISCHANGED + ", " + ModelTableConst.ISNEW + ", " + ModelTableConst.ISDEL 
			+ "   FROM %s "
			+ " WHERE " + ModelTableConst.PAGEID + " = ? and " + ModelTableConst.ENTRYKEY + " = ? "
			+ "and " + ModelTableConst.FILTER_SEQ + " >= ? "
			+ "and " + ModelTableConst.FILTER_SEQ + " < ? "
			+ "and " + ModelTableConst.ISDEL + " = ? "
			+ " ORDER BY " + ModelTableConst.FILTER_SEQ + " asc";
	/**
	 * Maps a window of filtered positions back to real positions. It returns only fseq for rows
	 * with ffilterseq in the half-open bound range and the bound fisdel value, in filter order.
	 * Bounds 0 and 20 give the fseq of the rows whose ffilterseq is 0 through 19.
	 */
	public static final String SQL_SEL_FILTER_ENTRYROWKEYS = "SELECT " + ModelTableConst.SEQ 
			+ "   FROM %s "
			+ " WHERE " + ModelTableConst.PAGEID + " = ? and " + ModelTableConst.ENTRYKEY + " = ? "
			+ "and " + ModelTableConst.FILTER_SEQ + " >= ? "
			+ "and " + ModelTableConst.FILTER_SEQ + " < ? "
			+ "and " + ModelTableConst.ISDEL + " = ? "
			+ " ORDER BY " + ModelTableConst.FILTER_SEQ + " asc";
	
	/** 按序号取行 */
	public static final String SQL_SEL_ROW_BY_SEQ = "SELECT " + ModelTableConst.ENTRYID + ", " + ModelTableConst.SEQ + ", " + ModelTableConst.DATA + ", " 
			+ ModelTableConst.ISBATCH1 + ", " + ModelTableConst.ISCHANGED + ", "+ ModelTableConst.ISNEW + ", " + ModelTableConst.ISDEL 
			+ "  FROM %s "
			+ " WHERE " + ModelTableConst.PAGEID + " = ? and " + ModelTableConst.ENTRYKEY + " = ? "
			+ "and " + ModelTableConst.SEQ + " = ? "
			+ "and " + ModelTableConst.ISDEL + " = ? "
			+ "order by " + ModelTableConst.ENTRYID + " ";
	
	/** 按序号集取行 */
	public static final String SQL_SEL_ROWS_BY_SEQ = "SELECT " + ModelTableConst.ENTRYID + ", " + ModelTableConst.SEQ + ", " + ModelTableConst.DATA + ", " 
			+ ModelTableConst.ISBATCH1 + ", " + ModelTableConst.ISCHANGED + ", "+ ModelTableConst.ISNEW + ", " + ModelTableConst.ISDEL 
			+ "  FROM %s "
			+ " WHERE " + ModelTableConst.PAGEID + " = ? and " + ModelTableConst.ENTRYKEY + " = ? "
			+ "and " + ModelTableConst.ISDEL + " = ? "
			+ "and " + ModelTableConst.SEQ + " in (%s)";
	
	/** 按序号降序取行ID和序号 */
	public static final String SQL_SEL_SEQS_DESC = "SELECT " + ModelTableConst.ENTRYID + ", " + ModelTableConst.SEQ  
			+ "  FROM %s "
			+ " WHERE " + ModelTableConst.PAGEID + " = ? and " + ModelTableConst.ENTRYKEY + " = ? "
			+ "and " + ModelTableConst.ISDEL + " = ? "
			+ "order by " + ModelTableConst.SEQ + " desc ";
	
	/** 按序号取过滤序号 */
	public static final String SQL_SEL_FILTER_SEQ_BYSEQ = "SELECT " + ModelTableConst.FILTER_SEQ 
			+ "  FROM %s "
			+ " WHERE " + ModelTableConst.PAGEID + " = ? and " + ModelTableConst.ENTRYKEY + " = ? "
			+ "and " + ModelTableConst.ISDEL + " = ? "
			+ "and " + ModelTableConst.SEQ + " = ? ";
	
	/** 按序号集取过滤序号 */
	public static final String SQL_SEL_FILTER_SEQ_BYSEQS = "SELECT " + ModelTableConst.FILTER_SEQ 
			+ "  FROM %s "
			+ " WHERE " + ModelTableConst.PAGEID + " = ? and " + ModelTableConst.ENTRYKEY + " = ? "
			+ "and " + ModelTableConst.ISDEL + " = ? "
			+ "and " + ModelTableConst.SEQ + " in (%s)"
			+ " order by " + ModelTableConst.FILTER_SEQ + " ";
	/** 按序号集取序号，按过滤序号排序 */
	public static final String SQL_SEL_FILTER_SORT_BYSEQS = "SELECT " + ModelTableConst.SEQ 
			+ "  FROM %s "
			+ " WHERE " + ModelTableConst.PAGEID + " = ? and " + ModelTableConst.ENTRYKEY + " = ? "
			+ "and " + ModelTableConst.ISDEL + " = ? "
			+ "and " + ModelTableConst.SEQ + " in (%s)"
			+ " order by " + ModelTableConst.FILTER_SEQ + " ";
	
	/** 取指定过滤序号的过滤行 */
	public static final String SQL_SEL_FILTER_ROWS_NOSORT= "SELECT TOP %s " + ModelTableConst.ENTRYID 
			+ "  FROM %s "
			+ " WHERE " + ModelTableConst.PAGEID + " = ? and " + ModelTableConst.ENTRYKEY + " = ? "
			+ "and " + ModelTableConst.ISDEL + " = ? "
			+ "and " + ModelTableConst.ISFILTER + " = ? "
			+ "and " + ModelTableConst.FILTER_SEQ + " = ? "
			+ " ORDER BY %s";
	
	/** 重置过滤标记和过滤序号 */
	public static final String SQL_RESET_FILTER_ROWS= "UPDATE %s "
			+ " SET " + ModelTableConst.ISFILTER + " = ?, " 
			+ ModelTableConst.FILTER_SEQ + " = ? "
			+ " WHERE " + ModelTableConst.PAGEID + " = ? and " + ModelTableConst.ENTRYKEY + " = ?";
	
	/** 重置过滤序列 */
	public static final String SQL_RESET_FILTER_SEQ = "UPDATE %s "
			+ " SET " + ModelTableConst.FILTER_SEQ + " = ? "
			+ " WHERE " + ModelTableConst.PAGEID + " = ? and " + ModelTableConst.ENTRYKEY + " = ?";

	/** 更新过滤行 */
	public static final String SQL_UPDATE_FILTER_ROW_ORDER0 = "UPDATE %s "
			+ " SET " + ModelTableConst.ISFILTER + " = ? "
			+ " WHERE " + ModelTableConst.PAGEID + " = ? and " + ModelTableConst.ENTRYKEY + " = ? and "
			+ " " + ModelTableConst.ENTRYID + " = ?";
	
	/**
	 * Like SQL_UPDATE_FILTER_ROW_ORDER0, but also sets forder1. It binds fisfilter, forder1, page
	 * id, entry key and entry id.
	 */
	public static final String SQL_UPDATE_FILTER_ROW_ORDER1 = "UPDATE %s "
			+ " SET " + ModelTableConst.ISFILTER + " = ?, " + ModelTableConst.ORDER1 + " = ? "
			+ " WHERE " + ModelTableConst.PAGEID + " = ? and " + ModelTableConst.ENTRYKEY + " = ? and "
			+ " " + ModelTableConst.ENTRYID + " = ?";
	
	/**
	 * Adds forder2, so six values are bound: fisfilter, forder1, forder2, page id, entry key and
	 * entry id.
	 */
	public static final String SQL_UPDATE_FILTER_ROW_ORDER2 = "UPDATE %s "
			+ " SET " + ModelTableConst.ISFILTER + " = ?, " + ModelTableConst.ORDER1 + " = ?, " + ModelTableConst.ORDER2 + " = ? "
			+ " WHERE " + ModelTableConst.PAGEID + " = ? and " + ModelTableConst.ENTRYKEY + " = ? and "
			+ " " + ModelTableConst.ENTRYID + " = ?";
	
	/**
	 * Adds forder3, so seven values are bound, with the three sort values after fisfilter and
	 * before the row key.
	 */
	public static final String SQL_UPDATE_FILTER_ROW_ORDER3 = "UPDATE %s "
			+ " SET " + ModelTableConst.ISFILTER + " = ?, " + ModelTableConst.ORDER1 + " = ?, " + ModelTableConst.ORDER2 + " = ?, "   
			+ ModelTableConst.ORDER3 + " = ?  "
			+ " WHERE " + ModelTableConst.PAGEID + " = ? and " + ModelTableConst.ENTRYKEY + " = ? and "
			+ " " + ModelTableConst.ENTRYID + " = ?";
	
	/** 根据ID更新过滤序号 */
	public static final String SQL_UPDATE_FILTER_SEQ = "UPDATE %s "
			+ " SET " + ModelTableConst.FILTER_SEQ + " = ? "
			+ " WHERE " + ModelTableConst.PAGEID + " = ? and " + ModelTableConst.ENTRYKEY + " = ? and "
			+ ModelTableConst.ENTRYID + " = ? ";
	
	/** 取过滤行数（最大过滤序号） */
	public static final String SQL_SELECT_FILTER_COUNT = "SELECT TOP 1 " + ModelTableConst.FILTER_SEQ + " FROM %s "
			+ " WHERE " + ModelTableConst.PAGEID + " = ? and " + ModelTableConst.ENTRYKEY + " = ? "
			+ "and " + ModelTableConst.ISDEL + " = ? and " + ModelTableConst.ISFILTER + " = ? "
			+ " ORDER BY " + ModelTableConst.FILTER_SEQ + " desc";
	
	/**
	 * Lists entry id and fseq for rows whose fisbatch1 equals the bound value. It binds no fisdel
	 * value, so flagged-deleted rows are included.
	 */
	public static final String SQL_SELECT_BATCH2_ROWS = "SELECT " + ModelTableConst.ENTRYID + ", " + ModelTableConst.SEQ + " from %s "
			+ " WHERE " + ModelTableConst.PAGEID + " = ? and " + ModelTableConst.ENTRYKEY + " = ? and "  
			+ ModelTableConst.ISBATCH1 + " = ? ";
	
	/**
	 * Returns one row if some row with the bound fisdel value sits at exactly the bound fseq, and
	 * none otherwise. It binds page id, entry key, fisdel and seq.
	 */
	public static final String SQL_CHECK_SEQ_ZERO = "SELECT TOP 1 " + ModelTableConst.SEQ + " from %s "
			+ " WHERE " + ModelTableConst.PAGEID + " = ? and " + ModelTableConst.ENTRYKEY + " = ? and "  
			+ ModelTableConst.ISDEL + " = ? and " + ModelTableConst.SEQ + " = ? ";
	
	/** 检查分录表序号是否重复 */
	public static final String SQL_CHECK_SEQ_DUP = "SELECT " + ModelTableConst.SEQ + ", count(" + ModelTableConst.SEQ + ") from %s "
			+ " WHERE " + ModelTableConst.PAGEID + " = ? and " + ModelTableConst.ENTRYKEY + " = ? and "  
			+ ModelTableConst.ISDEL + " = ? "
			+ " GROUP BY " + ModelTableConst.SEQ + " "
			+ " HAVING count(" + ModelTableConst.SEQ + ") > 1 "
			+ " ORDER BY " + ModelTableConst.SEQ + " desc ";
	
	/**
	 * Takes two format arguments: the table, then the text placed inside IN (...), such as a
	 * comma-separated list of entry ids. It binds page id, entry key and the fisdel value and
	 * returns which of those ids carry that value, with their fseq.
	 */
	public static final String SQL_CHECK_ENTRY_ROW_DEL = "SELECT " + ModelTableConst.ENTRYID + ", " + ModelTableConst.SEQ + " from %s "
			+ " WHERE " + ModelTableConst.PAGEID + " = ? and " + ModelTableConst.ENTRYKEY + " = ? and "  
			+ ModelTableConst.ENTRYID + " in (%s) and " + ModelTableConst.ISDEL + " = ?  ";
	
	/** 根据ID更新行筛选内容 */
	public static final String SQL_UPDATE_SEARCH_ROW = "UPDATE %s "
			+ " SET " + ModelTableConst.SEARCHFIELD + " = ? "
			+ " WHERE " + ModelTableConst.PAGEID + " = ? and " + ModelTableConst.ENTRYKEY + " = ? and "
			+ ModelTableConst.ENTRYID + " = ? ";
	
	/** 重置分录行筛选内容 */
	public static final String SQL_RESET_SEARCH_ROWS = "UPDATE %s "
			+ " SET " + ModelTableConst.SEARCHFIELD + " = ? "
			+ " WHERE " + ModelTableConst.PAGEID + " = ? and " + ModelTableConst.ENTRYKEY + " = ?";

	/** 根据字段取行筛选内容 */
	public static final String SQL_SEL_SEARCH_ROWS = "SELECT TOP %s " + ModelTableConst.SEARCHFIELD
			+ "  FROM %s "
			+ " WHERE " + ModelTableConst.PAGEID + " = ? and " + ModelTableConst.ENTRYKEY + " = ? "
			+ "and " + ModelTableConst.ISDEL + " = ? "
			+ "and " + ModelTableConst.SEARCHFIELD + " != ''"
			+ " ORDER BY " + ModelTableConst.SEARCHFIELD;
	
	/**
	 * Private, so this constant holder is never instantiated.
	 */
	private ModelTableConst(){}
}
