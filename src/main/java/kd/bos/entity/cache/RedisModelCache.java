/*
 * Keeps a form page's data model in a shared cache between requests. The root object is stored as
 * one serialized string, and each entry collection is stored as a list of serialized rows. Reads
 * deserialize lazily. The root object is held in rootDataEntity, and the rows already read are
 * held in localEntryRowCahe, keyed by their index in the cache list. Row edits go into those
 * in-memory objects, and storeChanged or storeEntryChaned writes the dirty ones back. Structural
 * operations such as insert, delete, move and swap flush pending row edits first and then act on
 * the cached list directly. The first bulk write, from storeAll, storeEntry or a large-row flush,
 * decides whether the normal store or the big-object store is used. Every later call depends on
 * that choice through getCacheClient.
 */
package kd.bos.entity.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;

import kd.bos.cache.domain.DomainCacheFactory;
import kd.bos.cache.domain.ModelCacheStorage;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.privacy.PrivacyCenterUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntityDeserializerOption;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.IDataEntityBinder;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.EntryFilterHandler;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ITreeEntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.control.DragRowPosition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.ConfigurationUtil;
import kd.sdk.annotation.ScriptDeprecated;

/**
 * 使用Redis缓存存储数据模型：<br>
 * 1.RootDataEntity存储在一个缓存键中<br>
 * 2.每个分录的数据存储在一个List类型缓存中<br>
 * 注意：Redis缓存是有过期时间的，如果一个页面操作时间超过了过期时间，就读取不到原来的页面数据了。<br>
 */
@ScriptDeprecated
public class RedisModelCache implements IModelCache {

	/**
	 * 缓存类型，用于事件跟踪。
	 */
	private static final String TYPE_NAME = "ModelCache";

	/**
	 * 事件，代表数据搬迁到缓存了。
	 */
	private static final String EVENT_ADD = "add";

	/**
	 * 事件，代表数据在某个位置插入了。
	 */
	private static final String EVENT_INSERT = "insert";

	/**
	 * 事件，代表数据移除了。
	 */
	private static final String EVENT_REMOVE = "remove";

	/**
	 * 事件，代表所有数据移除了。
	 */
	private static final String EVENT_REMOVEALL = "removeall";

	/**
	 * 事件参数：数据的行号。
	 */
	private static final String PARAM_ROWINDEX = "rowIndex";

	/**
	 * 事件参数：数据批次起始序号。
	 */
	private static final String PARAM_BATCHSTART = "batchStart";

	/**
	 * 事件参数：缓存数据的内存索引号。
	 */
	private static final String PARAM_CACHEINDEX = "cacheIndex";

	/**
	 * 事件参数：缓存数据条数。
	 */
	private static final String PARAM_ROWS_SIZE = "rows.size";

	/**
	 * 事件参数：实体属性
	 */
	private static final String PARAM_PROP = "prop";

	/**
	 * 事件参数：缓存数据。
	 */
	private static final String PARAM_ROWS = "rows";

	/**
	 * 实体名称属性。
	 */
	private static final String SPAN_TAG_DT = "dt.name";

	/**
	 * 根单据数据。
	 */
	private static final String SPAN_LTAG_ROOTDATAENTITY = "rootDataEntity";

	/**
	 * 实体类型。
	 */
	private static final String SPAN_LTAG_DT = "dt";

	/**
	 * 分录数据行条数。
	 */
	private static final String SPAN_LTAG_ENTRY_ROWS = "entry.rows";
	/**
	 * 分录缓存子锁标识
	 */
	private static final String LOCK = "_lock";

	private static final String REDISMODELCACHE_ENABLELUA = "redismodelcache.enablelua";

	/**
	 * Two cache stores: the normal one, and one returned for the big-object flag. getCacheClient
	 * and setCacheClientIsBigObjectFlag choose between them. The choice is remembered in useCache
	 * for the life of this instance.
	 */
	ModelCacheStorage cache = DomainCacheFactory.getModelCache(false);
	ModelCacheStorage cacheBO = DomainCacheFactory.getModelCache(true);
	/**
	 * The store resolved for this page. It stays null until a bulk write records the big-object
	 * flag, or until a read finds that flag in the normal store.
	 */
	private ModelCacheStorage useCache;

	// 缓存数据条数超过20000条或者数据量超过10M时使用大对象缓存
	private static final int SWITCH_TO_BIGCACHE_ENTRY_AMOUNT = 20000;
	/**
	 * Thresholds compared against the largest single entry list, not the total of all entries. One
	 * entry with more than 20000 rows, or more than 10240000 serialized bytes, moves the whole
	 * page to the big-object store.
	 */
	private static final int SWITCH_TO_BIGCACHE_BYTES = 10240000;

	/**
	 * pageId and dt.getName() are built into every cache key, so each page of each entity type has
	 * its own set of keys.
	 */
	private String pageId;
	private MainEntityType dt;
	/**
	 * Lazily deserialized root object. It holds no entry rows except the collections that
	 * storeRootDataEntity always serializes. storeAll, storeChanged and release reset it to null,
	 * so the next access reloads it from the cache.
	 */
	private DynamicObject rootDataEntity;
	/**
	 * 缓存所有分录数据
	 */
	private Map<String, Map<Integer, DynamicObject>> localEntryRowCahe = new HashMap<>();

	/**
	 * 缓存分录的条数
	 */
	private Map<String, Integer> entryRowCountCahe = new HashMap<>();

	private IRefrencedataProvider refProvide;
	private static Log log = LogFactory.getLog(RedisModelCache.class);

	private EntryFilterHandler entryFilterHandler;

	/** 是否锁定缓存 */
	private boolean isLockCache = false;

	/**
	 * When true, the per-entry cache state flag on the root is maintained. getAll then treats an
	 * empty list, for an entry flagged as having rows, as an expired page.
	 */
	private static boolean checkEntryDataState;

	/**
	 * 部分数据加密配置key，是否加密redis数据
	 */
	private static final String REDISMODELCACHE_ENCRYPT = "redismodelcache.encrypt";

	/**
	 * Field names passed to the serializer options for encryption. The constructor seeds them from
	 * the privacy service, and getRootDataEntity replaces them with what the stored root reports.
	 */
	private Set<String> encryptFields = null;

	private Set<String> getEncryptFields() {
		return encryptFields;
	}

	private void setEncryptFields(Set<String> encryptFields) {
		this.encryptFields = encryptFields;
	}

	/**
	 * 读取配置并监听配置变化
	 */
	static {
		// Reads the setting once when the class loads, then re-reads it whenever the configuration
		// key changes. The value is static, so it applies to every page in the JVM.
		readCheckEntryDataStateConfig();
		ConfigurationUtil.observeChange("redismodelcache.checkentrydatastate",
				(key, newValue) -> readCheckEntryDataStateConfig());
	}

	/**
	 * 根据读取到的环境变量配置信息，设置checkEntryDataState值
	 */
	private static void readCheckEntryDataStateConfig() {
		// A missing or blank system property means true. Any non-blank value other than "true"
		// (case-insensitive) means false.
		String checkState = System.getProperty("redismodelcache.checkentrydatastate");
		if (StringUtils.isNotBlank(checkState)) {
			checkEntryDataState = Boolean.parseBoolean(checkState);
		} else {
			// 默认为true
			checkEntryDataState = true;
		}
	}

	/**
	 * The entry filter handler is created only when the provider is an AbstractFormDataModel;
	 * otherwise entryFilterHandler stays null. Encryption fields are taken from the privacy
	 * service only when the tenant setting is on and the returned set is non-empty.
	 */
	public RedisModelCache(IRefrencedataProvider refProvide, MainEntityType dt, String pageId) {
		this.pageId = pageId;
		this.dt = dt;
		this.refProvide = refProvide;
		if (this.refProvide instanceof AbstractFormDataModel) {
			entryFilterHandler = new EntryFilterHandler((AbstractFormDataModel) this.refProvide);
		}
		if (isEncrypt() && PrivacyCenterUtils.getService() != null) {
			Set<String> encryptProps = PrivacyCenterUtils.getService().getEncryptProps(dt);
			if (!encryptProps.isEmpty()) {
				setEncryptFields(encryptProps);
			}
		}
	}

	@Override
	public DynamicObject getRootDataEntity() {
		// Public path: loads reference data and throws if the page has expired, then tags the
		// trace span.
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "getRootDataEntity")) {
			DynamicObject rootDataEntity = getRootDataEntity(true, true);
			addCommonTag(span, StringUtils.EMPTY);
			return rootDataEntity;
		}
	}

	/**
	 * Deserializes the root only once per load cycle. With throwError false, a missing store flag
	 * or a missing root string returns null instead of throwing. All entry collections except
	 * locale and multi-basedata ones are then marked as not loaded in the PK snapshots, because
	 * their rows live in separate lists and not in the root string.
	 */
	private DynamicObject getRootDataEntity(boolean loadRefdata, boolean throwError) {
		if (rootDataEntity == null) {
			ModelCacheStorage cacheClient = getCacheClient(throwError);
			if (cacheClient == null) {
				return null;
			}

			// An empty root string means the page was never stored or its key has expired.
			String strMain = cacheClient.get(getRootCacheKey());
			if (StringUtils.isEmpty(strMain)) {
				if (!throwError) {
					return null;
				}

				KDException e = new KDException(new ErrorCode("bos.pageCacheInvalid", ResManager.loadKDString(
						"页面未初始化或者已经过期，请重新打开---从缓存读取模型数据失败,键值:%s", "RedisModelCache_0",
						"bos-entity-core")), new Object[] { getRootCacheKey() });
				EntityTracer.addLocaleTag("pageId", pageId);
				EntityTracer.addLocaleTag(SPAN_LTAG_DT, dt);
				EntityTracer.throwException(e);
				throw e;
			}

			// The state is included so that dirty bits, removed-item flags, cache states and entry
			// paging information survive the round trip.
			DataEntityDeserializerOption option = new DataEntityDeserializerOption();
			option.setIncludeDataEntityState(true);
			rootDataEntity = (DynamicObject) DataEntitySerializer.deSerializerFromString(strMain, dt, option);
			// The encryption fields recorded with the stored root override those from the
			// constructor. Every later entry serialization in this instance uses them.
			setEncryptFields(option.getEncryptFields());

			// getAll passes false here because it fills reference data once for the whole tree
			// after the entries are loaded.
			if (loadRefdata)
				refProvide.fillReferenceData(new Object[] { rootDataEntity }, dt);
			for (ICollectionProperty prop : dt.getProperties().getCollectionProperties(false)) {
				if (prop instanceof DynamicLocaleProperty || prop instanceof MulBasedataProp) {
					continue;
				}
				setDataLoaded(prop.getItemType().getAlias(), false);
			}
		}

		return rootDataEntity;
	}

	// 设置表在pkSnapshotSet中的数据加载状态
	private void setDataLoaded(String tableName, boolean isLoaded) {
		// Silently does nothing when no root is loaded, or when it has no state or snapshot set.
		// Only the first snapshot whose table name matches (case-insensitive) is changed.
		if (rootDataEntity == null || rootDataEntity.getDataEntityState() == null || rootDataEntity.getDataEntityState().getPkSnapshotSet() == null) {
			return;
		}
		List<PkSnapshot> snapshots = rootDataEntity.getDataEntityState().getPkSnapshotSet().Snapshots;
		if (snapshots == null) {
			return;
		}
		for (PkSnapshot snapshot : snapshots) {
			if (snapshot.TableName.equalsIgnoreCase(tableName)) {
				snapshot.setLoaded(isLoaded);
				break;
			}
		}
	}

	/**
	 * ROOT数据缓存键
	 */
	private String getRootCacheKey() {
		// For example "<acctId>.pagecache.model.<entity>.<pageId>". The entry key puts the entry
		// name before the page id.
		return String.format("%s.pagecache.model.%s.%s", CacheKeyUtil.getAcctId(), dt.getName(), pageId);
	}

	/**
	 * Reads the flag from the root state. This forces the root to load, and throws if the page has
	 * expired.
	 */
	public Boolean getRemovedItemFlag() {
		return getRootDataEntity().getDataEntityState().getRemovedItems();
	}

	@Override
	public void setRemovedItemFlag(Boolean b) {
		// Only a true value has any effect, so a set flag is never cleared here. Setting dirty bit
		// 0 makes storeChanged see a non-empty dirty set and write the root back with the flag.
		if (b != null && b) {
			getRootDataEntity().getDataEntityState().setRemovedItems(b);
			getRootDataEntity().getLastDirty().set(0, true);
		}
	}

	/**
	 * Does nothing; the flag is persisted as part of the root by storeRootDataEntity.
	 */
	@ScriptDeprecated
	public void saveRemovedItemFlag() {

	}

	/**
	 * One list key per entry, shared by all rows of that entry on this page.
	 */
	private String getEntryCacheKey(String entryKey) {
		return String.format("%s.pagecache.model.%s.%s.%s", CacheKeyUtil.getAcctId(), dt.getName(), entryKey, pageId);
	}

	/**
	 * Returns one row by its absolute row index. It first checks the local row map, then falls
	 * back to a single list read. A row read from the cache is put into the local map, so later
	 * edits to it are flushed by storeEntryChaned. Returns null when the root is missing, the
	 * index is before the loaded page, or the cached element is blank.
	 */
	@Override
	public DynamicObject getEntryRowDataEntity(String entryName, int rowIndex) {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "getEntryRowDataEntity")) {
			span.addTag(SPAN_TAG_DT, dt.getName() + "." + entryName);
			span.addTag(PARAM_ROWINDEX, String.valueOf(rowIndex));

			ICollectionProperty prop = (ICollectionProperty) dt.getProperties().get(entryName);
			DynamicObject ret = null;
			DynamicObject rootDataEntity = this.getRootDataEntity(true, false);
			if (rootDataEntity == null) {
				return null;
			}

			// rowIndex is physical in context.
			int start = rootDataEntity.getDataEntityState().getEntryStartRowIndex(entryName);
			// 从内存
			int index = rowIndex - start;
			// rowIndex is absolute, while the list holds only the page that starts at the entry's
			// start row index. For example, with start 100, row 105 is list index 5, and row 98
			// gives -2 and returns null.
			if (index < 0) {
				return null;
			}

			// The local map is keyed by list index, not absolute row index, to match the keys
			// storeEntryChaned writes back.
			Map<Integer, DynamicObject> mapRows = localEntryRowCahe.get(prop.getName());
			if (mapRows == null) {
				mapRows = new HashMap<Integer, DynamicObject>();
				localEntryRowCahe.put(prop.getName(), mapRows);
			} else if (mapRows.size() > 0) {
				ret = mapRows.get(index);
			}

			if (ret == null) {
				// This call throws if no store can be resolved. The root was already loaded
				// without throwing, so an expired flag key still throws here.
				String strRow = this.getCacheClient().getListObject(getEntryCacheKey(prop.getName()), index);
				if (StringUtils.isNotBlank(strRow)) {
					DataEntityDeserializerOption option = new DataEntityDeserializerOption();
					option.setIncludeDataEntityState(true);
					option.setEncryptFields(this.getEncryptFields());
					ret = DataEntitySerializer.deserializerFromListString(prop.getItemType(), strRow, option);
					// Rows are stored without a reliable position, so seq is rebuilt from the
					// absolute index: row 105 gets seq 106.
					ret.set("seq", rowIndex + 1);// fix seq
					ret.setParent(getRootDataEntity());
					refProvide.fillReferenceData(new Object[] { ret }, prop.getItemType());
					mapRows.put(index, ret);
				}
			}

			addCommonTag(span, entryName);

			return ret;
		}
	}

	/**
	 * Reads the half-open range [startRowIndex, endRowIndex) in one list call and returns new row
	 * objects, not the copies in the local map.
	 */
	@Override
	public List<DynamicObject> getEntryRowDataEntities(String entryName, int startRowIndex, int endRowIndex) {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "getEntryRowDataEntities")) {
			span.addTag(SPAN_TAG_DT, dt.getName() + "." + entryName);
			span.addTag("startRowIndex", String.valueOf(startRowIndex));
			span.addTag("endRowIndex", String.valueOf(endRowIndex));

			// The page start is read before storeChanged, because storeChanged discards the
			// in-memory root.
			int start = this.getRootDataEntity().getDataEntityState().getEntryStartRowIndex(entryName);
			// Pending edits are flushed first so the range read sees them. This also drops the
			// local root, so getRootDataEntity below reloads it and the rows get the fresh root as
			// parent.
			this.storeChanged();

			ICollectionProperty prop = (ICollectionProperty) dt.getProperties().get(entryName);

			// Offset is startRowIndex - start, and count is endRowIndex - startRowIndex. With
			// start 0, rows 20..29 are read as offset 20, count 10.
			String[] strRows = this.getCacheClient().getList(getEntryCacheKey(prop.getName()), startRowIndex - start,
					endRowIndex - startRowIndex);
			List<DynamicObject> cols = new ArrayList<DynamicObject>();
			DataEntityDeserializerOption option = new DataEntityDeserializerOption();
			option.setIncludeDataEntityState(true);
			option.setEncryptFields(this.getEncryptFields());
			DataEntitySerializer.deserializerFromListString(cols, prop.getItemType(), strRows, option);

			IDataEntityType itemType = prop.getItemType();
			DynamicObject parentObj = getRootDataEntity();
			for (DynamicObject dataEntity : cols)
				dataEntity.setParent(parentObj);

			refProvide.fillReferenceData(cols.toArray(new Object[cols.size()]), itemType);
			addCommonTag(span, entryName);

			return setSeq(startRowIndex, cols, itemType);
		}
	}
	
	
	/**
	 * Fetches rows at arbitrary absolute row keys, in the given order. Used for filtered or sorted
	 * views. An empty or null key array returns an empty list without touching the cache.
	 */
	private List<DynamicObject> getEntryRowDataEntitiesByRowkeys(String entryName, int[] rowkeys) {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "getEntryRowDataEntitiesByRowkeys")) {
			span.addTag(SPAN_TAG_DT, dt.getName() + "." + entryName);
			span.addLocaleTag("rowkeys", rowkeys);
			// Null or empty keys return an empty mutable list before any cache access or flush.
			if (rowkeys == null || rowkeys.length == 0) {
				return new ArrayList<DynamicObject>(0);
			}

			int start = this.getRootDataEntity().getDataEntityState().getEntryStartRowIndex(entryName);
			this.storeChanged();

			ICollectionProperty prop = (ICollectionProperty) dt.getProperties().get(entryName);
			String[] strRows = new String[rowkeys.length];
			// Above five keys, one full-list read replaces one round trip per key.
			if (rowkeys.length > 5) {//当查询数量较多时，使用getList方法请求效率更高
				String[] strAllRows = this.getCacheClient().getList(getEntryCacheKey(prop.getName()));
				for (int i = 0; i < rowkeys.length; i++) {
					// Each key must fall inside the loaded page; rowkeys[i] - start is the list
					// index.
					strRows[i] = strAllRows[rowkeys[i] - start];
				}
			} else {
				for (int i = 0; i < rowkeys.length; i++) {
					strRows[i] = this.getCacheClient().getListObject(getEntryCacheKey(prop.getName()), rowkeys[i] - start);
				}
			}
			
			List<DynamicObject> cols = new ArrayList<DynamicObject>();
			DataEntityDeserializerOption option = new DataEntityDeserializerOption();
			option.setIncludeDataEntityState(true);
			option.setEncryptFields(this.getEncryptFields());
			DataEntitySerializer.deserializerFromListString(cols, prop.getItemType(), strRows, option);

			IDataEntityType itemType = prop.getItemType();
			DynamicObject parentObj = getRootDataEntity();
			for (DynamicObject dataEntity : cols) {
				dataEntity.setParent(parentObj);
			}

			refProvide.fillReferenceData(cols.toArray(new Object[cols.size()]), itemType);
			addCommonTag(span, entryName);

			// seq follows the row key and not the output position, so key 7 gets seq 8 wherever it
			// appears in the result.
			IDataEntityProperty propSeq = itemType.getProperties().get("seq");
			if (propSeq != null) {
				for (int i = 0; i < cols.size(); i++) {
					propSeq.setValueFast(cols.get(i), rowkeys[i]+1);
				}
			}

			return cols;
		}
	}

	/**
	 * Renumbers seq consecutively: row i gets start + i + 1. With start 0, three rows get 1, 2, 3.
	 * Item types without a seq property are left unchanged.
	 */
	private List<DynamicObject> setSeq(int start, List<DynamicObject> cols, IDataEntityType itemType) {
		IDataEntityProperty propSeq = itemType.getProperties().get("seq");
		if (propSeq != null) {
			for (int i = 0; i < cols.size(); i++) {
				propSeq.setValueFast(cols.get(i), start + i + 1);
			}
		}
		return cols;
	}

	/**
	 * Appends rows to the end of the cached list. The position comes from the first row's seq, so
	 * cols must be non-empty and already carry absolute seq values.
	 */
	@Override
	public void appendEntryRows(String entryName, DynamicObject[] cols) {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "appendEntryRows")) {
			addCommonTag(span, entryName);
			span.addTag(PARAM_ROWS_SIZE, String.valueOf(cols.length));

			ICollectionProperty prop = (ICollectionProperty) dt.getProperties().get(entryName);

			// appended rows.
			Map<Integer, DynamicObject> mapRows = localEntryRowCahe.get(prop.getName());
			// The new rows are added to the local map so later reads return these same objects.
			if (mapRows == null) {
				mapRows = new HashMap<Integer, DynamicObject>(16);
				localEntryRowCahe.put(prop.getName(), mapRows);
			}

			int start = getRootDataEntity().getDataEntityState().getEntryStartRowIndex(entryName);
			// seq is 1-based and absolute. With start 100, a first row with seq 151 has list index
			// 50.
			int startIndex = cols[0].getInt("seq") - 1 - start;
			span.addLocaleTag(SPAN_LTAG_ENTRY_ROWS, entryRowCountCahe.get(entryName));
			span.addTag(PARAM_BATCHSTART, String.valueOf(start));
			span.addTag(PARAM_CACHEINDEX, String.valueOf(startIndex));

			DynamicObject parentObj = getRootDataEntity();
			DynamicObjectCollection entryRows = parentObj.getDynamicObjectCollection(prop);
			for (DynamicObject row : cols) {
				// Adding to the in-memory collection only when it is non-empty keeps an unloaded
				// collection unloaded; getEntryRowDataEntities(EntryProp) loads it in full later.
				mapRows.put(startIndex, row);// map的键与list的索引一致
				row.setParent(parentObj);
				// 分录集合为空时不添加
				if (!entryRows.isEmpty())
					entryRows.add(row);
				startIndex++;
			}

			// The rows are serialized before the cache state update, because that update may write
			// the root.
			String[] strRows = serializerEntryRows(prop, Arrays.asList(cols));
			// Marks the entry as having cached rows and writes the root at once, so getAll's
			// expiry check sees the new state.
			updateEntryCacheState(parentObj, prop.getName(), true, true);
			this.getCacheClient().addList(getEntryCacheKey(prop.getName()), strRows,
					CacheKeyUtil.getPageCacheKeyTimeout());
			// Invalidates the memoized row count; getEntryRowCount recomputes it from the list
			// length.
			entryRowCountCahe.remove(prop.getName());
			for (DynamicObject entryRow : cols) {
				// Each appended row's absolute index is registered with the filter handler, so
				// filtered views include it.
				entryFilterHandler.appendRK(entryName, entryRow.getInt("seq") - 1);
			}

			span.addLocaleTag(PARAM_PROP, prop);
			span.addLocaleTag(PARAM_ROWS, strRows);
			span.fireEvent(EVENT_ADD);
		}
	}

	/**
	 * Inserts at rowIndex and registers each row with the filter handler as inserted before its
	 * position.
	 */
	@Override
	public void insertEntryRows(String entryName, int rowIndex, DynamicObject[] cols) {
		this.insertEntryRowsRedisCacheHandle(entryName, rowIndex, cols);
		for (DynamicObject row : cols) {
			entryFilterHandler.insertRkBefore(entryName, row.getInt("seq") - 1);
		}
	}

	/**
	 * Same cache insert as insertEntryRows. The only difference is that all new row indices are
	 * passed to the filter handler in one insert-after call.
	 */
	@Override
	public void appendEntryRows(String entryName, int rowIndex, DynamicObject[] cols) {
		this.insertEntryRowsRedisCacheHandle(entryName, rowIndex, cols);
		int[] rows = new int[cols.length];
		for (int i = 0; i < cols.length; i++) {
			rows[i] = cols[i].getInt("seq") - 1;
		}
		entryFilterHandler.insertRkAfter(entryName, rows);
	}

	/**
	 * 更新Root数据缓存状态，当分录内存在数据时缓存存有状态才属于有效state
	 */
	private void updateEntryCacheState(DynamicObject rootDataEntity, String entryName, boolean hasEntry, boolean sync) {
		// Turned off by configuration, so no state is written.
		if (!checkEntryDataState) {
			return;
		}
		if (rootDataEntity == null) {
			return;
		}

		// Writes only on a real change, which avoids serializing and storing the root on every row
		// operation.
		if (hasEntry == rootDataEntity.getDataEntityState().getCacheState(entryName)) {
			return;
		}

		rootDataEntity.getDataEntityState().setCacheState(entryName, hasEntry);

		// storeAll passes false, because it writes the root itself after the entries and the store
		// choice are settled.
		if (sync) {
			storeRootDataEntity(rootDataEntity);
		}
	}

	/**
	 * Shared insert logic. It flushes pending edits, places the new rows at rowIndex in the local
	 * map, the in-memory collection and the cached list, then refreshes the list expiry.
	 */
	private void insertEntryRowsRedisCacheHandle(String entryName, int rowIndex, DynamicObject[] cols) {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "insertEntryRows")) {
			addCommonTag(span, entryName);
			span.addTag(PARAM_ROWINDEX, String.valueOf(rowIndex));
			span.addTag(PARAM_ROWS_SIZE, String.valueOf(cols.length));

			ICollectionProperty prop = (ICollectionProperty) dt.getProperties().get(entryName);

			// Pending row edits must be written before the list shifts. Otherwise their local-map
			// keys would point at the wrong list positions.
			storeEntryChaned(prop);

			// rowIndex is physical in context.
			int start = getRootDataEntity().getDataEntityState().getEntryStartRowIndex(entryName);
			// For example, with start 0 and rowIndex 3, the new rows take list indices 3, 4 and so
			// on.
			int startIndex = rowIndex - start;
			span.addTag(PARAM_BATCHSTART, String.valueOf(start));
			span.addTag(PARAM_CACHEINDEX, String.valueOf(startIndex));
			span.addLocaleTag(SPAN_LTAG_ENTRY_ROWS, entryRowCountCahe.get(entryName));

			// The entry's local map is replaced and not merged. storeEntryChaned just removed the
			// old one, and its indices would be stale after the shift.
			Map<Integer, DynamicObject> mapRows = new HashMap<Integer, DynamicObject>(16);
			localEntryRowCahe.put(prop.getName(), mapRows);

			DynamicObject parentObj = getRootDataEntity();
			DynamicObjectCollection entryRows = parentObj.getDynamicObjectCollection(prop);
			for (DynamicObject row : cols) {
				mapRows.put(startIndex, row);// map的键与list的索引一致
				row.setParent(parentObj);
				// As in appendEntryRows, an unloaded collection is not touched. When rows are
				// inserted into a loaded one, every seq after them moves, so the whole collection
				// is renumbered.
				if (!entryRows.isEmpty()) {
					entryRows.add(startIndex, row);
				}
				startIndex++;
			}
			if (!entryRows.isEmpty()) {
				setSeq(start, entryRows, prop.getItemType());
			}

			updateEntryCacheState(parentObj, entryName, true, true);// 同步写入根数据缓存
			
			String[] strRows = serializerEntryRows(prop, Arrays.asList(cols));
			// When the insertion point equals the current list length, the rows are appended. For
			// example, a 10-row list with insert index 10 uses addList, and index 4 uses
			// insertList.
			if (this.getCacheClient().getListLength(this.getEntryCacheKey(prop.getName())) == rowIndex - start) {
				this.getCacheClient().addList(getEntryCacheKey(prop.getName()), strRows);
			} else {
				// insertList puts each value at the same index, so the rows go last-first to keep
				// the order the local map and the collection above give them.
				String[] lastFirst = strRows.clone();
				ArrayUtils.reverse(lastFirst);
				this.getCacheClient().insertList(getEntryCacheKey(prop.getName()), rowIndex - start, lastFirst);
			}

			// Neither list call here passes a timeout, so the expiry is set separately afterwards.
			this.getCacheClient().expireAfter(getEntryCacheKey(prop.getName()), CacheKeyUtil.getPageCacheKeyTimeout());
			entryRowCountCahe.remove(prop.getName());

			span.addLocaleTag(PARAM_PROP, prop);
			span.addLocaleTag(PARAM_ROWS, strRows);
			span.fireEvent(EVENT_INSERT);
		}
	}

	/**
	 * Deletes one row by absolute index. A negative index still flushes pending edits and fires
	 * the remove event, but changes no data.
	 */
	public void delEntryRow(String entryName, int rowIndex) {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "delEntryRow")) {
			span.addTag(PARAM_ROWINDEX, String.valueOf(rowIndex));

			ICollectionProperty prop = (ICollectionProperty) dt.getProperties().get(entryName);
			// Marks the root as having removed items, which also sets a dirty bit so the root is
			// written back.
			if(rowIndex >= 0) 
			{
				this.setRemovedItemFlag(true);
			}

			// Flushes and drops the local rows for this entry, because their indices shift after
			// the removal.
			storeEntryChaned(prop);
			DynamicObjectCollection cols = getRootDataEntity().getDynamicObjectCollection(prop);
			if (rowIndex >= 0) {
				int start = getRootDataEntity().getDataEntityState().getEntryStartRowIndex(entryName);
				span.addTag(PARAM_BATCHSTART, String.valueOf(start));
				span.addTag(PARAM_CACHEINDEX, String.valueOf(rowIndex - start));
				// The length is read before the removal, so more than 1 means the entry keeps at
				// least one row afterwards.
				int entryRows = this.getCacheClient().getListLength(this.getEntryCacheKey(prop.getName()));
				span.addLocaleTag(SPAN_LTAG_ENTRY_ROWS, entryRows);
				
				updateEntryCacheState(getRootDataEntity(), entryName, entryRows > 1, true);
				if (!cols.isEmpty()) {
					// The in-memory collection is addressed by list index, not by absolute row
					// index.
					cols.remove(rowIndex - start);
					setSeq(start, cols, prop.getItemType());// remove后后面的序列号需要重写
				}
				
				// The cached list is shifted by removing the element at the same page-relative
				// index.
				this.getCacheClient().removeListObject(getEntryCacheKey(prop.getName()), rowIndex - start);
				entryRowCountCahe.remove(prop.getName());
				entryFilterHandler.removeRK(entryName, new int[] { rowIndex });
			}

			addCommonTag(span, entryName);
			span.addLocaleTag(PARAM_PROP, prop);
			span.fireEvent(EVENT_REMOVE);
		}
	}

	/**
	 * Deletes several rows by absolute index. The indices are grouped into consecutive runs, so
	 * each run is one range removal in the cache. An empty array does nothing at all.
	 */
	@Override
	public void delEntryRows(String entryName, int[] rowIndices) {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "delEntryRows")) {
			if (rowIndices.length > 0) {
				span.addTag(PARAM_ROWINDEX, Arrays.toString(rowIndices));

				this.setRemovedItemFlag(true);
				
				ICollectionProperty prop = (ICollectionProperty) dt.getProperties().get(entryName);
				storeEntryChaned(prop);

				// Sorted [start, count] runs: for example, {7, 3, 4, 5, 9} becomes [3,3], [7,1],
				// [9,1].
				ArrayList<int[]> removeItems = this.getRemoveItems(rowIndices);
				int start = getRootDataEntity().getDataEntityState().getEntryStartRowIndex(entryName);
				DynamicObjectCollection cols = getRootDataEntity().getDynamicObjectCollection(prop);

				// The list length before removal, compared with the number of indices, decides
				// whether the entry still has rows afterwards.
				int entryRows = this.getCacheClient().getListLength(this.getEntryCacheKey(entryName));
				span.addLocaleTag(SPAN_LTAG_ENTRY_ROWS, entryRows);
				updateEntryCacheState(getRootDataEntity(), entryName, entryRows > rowIndices.length, true);
				
				// Runs are removed from last to first, so removing a later run never shifts the
				// index of an earlier one.
				for (int i = removeItems.size() - 1; i >= 0; i--) {
					int startIndex = removeItems.get(i)[0] - start;
					int len = removeItems.get(i)[1];
					if (!cols.isEmpty()) {
						for (int j = len; j > 0; j--) {
							// Within a run, elements are removed from the highest index down, for
							// the same reason.
							cols.remove(startIndex + j - 1);
						}
					}
					// The whole run is removed from the cached list in one call, using the same
					// page-relative start.
					this.getCacheClient().removeListObjects(getEntryCacheKey(prop.getName()), startIndex, len);
				}
				if (!cols.isEmpty()) {
					setSeq(start, cols, prop.getItemType());// remove后后面的序列号需要重写
				}
				entryRowCountCahe.remove(prop.getName());
				entryFilterHandler.removeRK(entryName, rowIndices);

				addCommonTag(span, entryName);
				span.addTag(PARAM_BATCHSTART, String.valueOf(start));
				span.addLocaleTag(PARAM_PROP, prop);
				span.fireEvent(EVENT_REMOVE);
			}
		}
	}

	/**
	 * Sorts a copy of the indices, so the caller's array is left in its order. Walks it once,
	 * extending a run while the next value is at most the previous one plus one. Requires at least
	 * one index: an empty array would fail on the first read. The returned list is in ascending
	 * order of run start.
	 */
	private ArrayList<int[]> getRemoveItems(int[] rowIndices) {
		int[] sortedrows = Arrays.copyOf(rowIndices, rowIndices.length);
		int[] removeitem;
		ArrayList<int[]> ret = new ArrayList<>();
		Arrays.sort(sortedrows);
		int index = 0;
		int count;
		int previous;
		do {
			removeitem = new int[2];
			removeitem[0] = sortedrows[index];
			count = 0;
			do {
				count++;
				previous = sortedrows[index];
				index++;
			} while ((index >= sortedrows.length) ? false : (sortedrows[index] <= previous + 1));
			removeitem[1] = count;
			ret.add(removeitem);
		} while (index < sortedrows.length);

		return ret;
	}

	/**
	 * 分录批量移动，通过批量插入，批量删除方式实现
	 */
	@Override
	public void moveEntryBlockRows(String entryName, int startIndex, int len, int toIndex) {
		// Moves a contiguous block of len rows from startIndex to toIndex, only in the cached
		// list. It removes the block and then inserts it again. The local rows are flushed first,
		// and a loaded in-memory collection is cleared, so it is read again in the new order.
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "moveEntryBlockRows")) {
			span.addTag("startIndex", String.valueOf(startIndex));
			span.addTag("len", String.valueOf(len));
			span.addTag("toIndex", String.valueOf(toIndex));
			addCommonTag(span, entryName);
			// 目标行大于起始移动位置和移动条数和，否则报错。
			if (toIndex > startIndex && toIndex < startIndex + len) {
				// A target inside the moved block itself is rejected. For example, startIndex 2,
				// len 3 rejects toIndex 3 and 4.
				throw new KDException(new ErrorCode("bos.",
						String.format(
								ResManager.loadKDString("从行%1$s移动%2$s条数据到行%3$s错误，目标行号应大于起始行+移动记录数。",
										"RedisModelCache_2", "bos-entity-core"),
								startIndex, len, toIndex)),
						new Object[0]);
			}

			ICollectionProperty prop = (ICollectionProperty) dt.getProperties().get(entryName);

			storeEntryChaned(prop);
			// The loaded collection is read again in the new order.
			getRootDataEntity().getDynamicObjectCollection(prop).clear();

			String key = getEntryCacheKey(prop.getName());
			int start = getRootDataEntity().getDataEntityState().getEntryStartRowIndex(entryName);
			// The block is read before removal, because the removal discards it.
			String[] strRows = this.getCacheClient().getList(key, startIndex - start, len);
			String[] rows = new String[strRows.length];
			// The block is reversed here and passed to insertList last-first, the same order the
			// scattered-move overload uses for insertList.
			for (int i = strRows.length - 1; i >= 0; i--)
				rows[strRows.length - i - 1] = strRows[i];

			// The target is converted to a list index relative to the page start.
			int targetIndex = toIndex - start;
			// 若是向下移动，目标行需要减去移动行数。
			if (toIndex > startIndex) {
				// After the block is removed, rows below it move up by len. For example, with
				// start 0, startIndex 2, len 3 and toIndex 8, the target becomes 6, right after
				// the old row 8, which now sits at index 5.
				targetIndex = targetIndex - len + 1;
			}
			// 删除原需要移动的行
			this.getCacheClient().removeListObjects(key, startIndex - start, len);

			// 在目标行位置批量插入移动的行
			this.getCacheClient().insertList(key, targetIndex, rows);
			// insertList takes no timeout, so the expiry is refreshed for the changed key.
			this.getCacheClient().expireAfter(key, CacheKeyUtil.getPageCacheKeyTimeout());
		}
	}

	/**
	 * 分录批量移动，通过批量插入，批量删除方式实现,支持不连续移动
	 * 
	 * @param entryName
	 *            分录名称
	 * @param formIndexs
	 *            需要移动的行数组
	 * @param toIndex
	 *            目标行号
	 */
	public void moveEntryBlockRows(String entryName, int[] formIndexs, int toIndex) {
		// Convenience overload without a drag direction, so tree rows keep their pid.
		this.moveEntryBlockRows(entryName, formIndexs, toIndex, null);
	}

	
	
	/**
	 * 分录批量移动，通过批量插入，批量删除方式实现,支持不连续移动，在同级之间移动
	 * 
	 * @param entryName
	 *            分录名称
	 * @param formIndexs
	 *            需要移动的行数组
	 * @param toIndex
	 *            目标行号
	 * @param direct
	 *            拖动位置
	 */
	@Override
	public void moveEntryBlockRows(String entryName, int[] formIndexs, int toIndex, String direct) {
		// Moves scattered rows, given in ascending order, to just after toIndex, or just before it
		// for a top drag. For a tree entry with a direction, rows at the same level as the first
		// selected row are re-parented relative to the target row.
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "moveEntryBlockRows")) {
			span.addLocaleTag("formIndexs", formIndexs);
			span.addTag("toIndex", String.valueOf(toIndex));
			addCommonTag(span, entryName);

			ICollectionProperty prop = (ICollectionProperty) dt.getProperties().get(entryName);

			storeEntryChaned(prop);
			// The loaded collection is read again in the new order.
			getRootDataEntity().getDynamicObjectCollection(prop).clear();

			String key = getEntryCacheKey(prop.getName());
			DynamicObject toDynamicObject = null;
			Object pid0 = null;

			int start = getRootDataEntity().getDataEntityState().getEntryStartRowIndex(entryName);
			// One range read covers everything from the first to the last selected index. With
			// selections {1, 3}, the span 1..3 is read and row 2 is skipped.
			String[] strRows = this.getCacheClient().getList(key, formIndexs[0] - start,
					formIndexs[formIndexs.length - 1] - formIndexs[0] + 1);
			String[] rows = new String[formIndexs.length];
			for (int i = 0; i < formIndexs.length; i++) {
				// rows is filled last-first: rows[0] is the highest selected index.
				String strRow = strRows[formIndexs[formIndexs.length - i - 1] - formIndexs[0]];
				// 树形结构继承往下，pid 自动变化
				if (prop instanceof ITreeEntryProp && StringUtils.isNotEmpty(direct) && StringUtils.isNotBlank(strRow)) {
					DataEntityDeserializerOption option = new DataEntityDeserializerOption();
					option.setIncludeDataEntityState(true);
					option.setEncryptFields(this.getEncryptFields());
					// Only the tree case deserializes rows, because pid must be read and
					// rewritten.
					DynamicObject fromDynamicObject = DataEntitySerializer
							.deserializerFromListString(prop.getItemType(), strRow, option);
					fromDynamicObject.setParent(getRootDataEntity());
					Object pid = fromDynamicObject.get("pid");
					// The pid of the first selected row, the top of the block, defines the moved
					// level; it is read when the first row (the last selected) is handled. The
					// target row is read once here, and reading it may put it in the local map.
					if (i == 0) {
						pid0 = DataEntitySerializer.deserializerFromListString(prop.getItemType(), strRows[0], option)
								.get("pid");
						toDynamicObject = this.getEntryRowDataEntity(entryName, toIndex);
					}
					// 如果是同级设置 pid 相等
					if (pid0 != null && pid != null && pid.toString().equals(pid0.toString())
							|| (pid0 == null && pid == null)) {
						// BOTTOM and TOP make the moved rows siblings of the target, taking its
						// pid. INTO makes them children of the target, taking its primary key.
						// Rows with a different pid, such as children of moved rows, keep their
						// parent.
						if (DragRowPosition.BOTTOM.getValue().equals(direct)
								|| DragRowPosition.TOP.getValue().equals(direct)) {
							fromDynamicObject.set("pid", toDynamicObject.get("pid"));
						} else if (DragRowPosition.INTO.getValue().equals(direct)) {
							fromDynamicObject.set("pid", toDynamicObject.getPkValue());
						}
					}

					// Re-serialized so the new pid is written with the row.
					strRow = serializerEntryRow(prop, fromDynamicObject);
				}

				rows[i] = strRow;
			}
			// The target row read above is keyed by its index before the move.
			localEntryRowCahe.remove(prop.getName());
			// 树形下插移动， 插入到上方，目标行号应该减去1
			if (DragRowPosition.TOP.getValue().equals(direct)) {
				// Insertion happens at toIndex + 1, so decrementing first places the rows before
				// the target instead of after it.
				toIndex--;
			}
			// 删除原需要移动的行 倒序删除
			for (int i = formIndexs.length - 1; i >= 0; i--) {
				// Removal goes from the highest index down, so lower indices stay valid.
				this.getCacheClient().removeListObject(key, formIndexs[i] - start);
				// 如果需要移动的行号 小于移动后的行号 ，移动后的行号向上移动
				if (formIndexs[i] <= toIndex) {
					// Each removed row at or above the target position moves the target up by one.
					// For example, with selections {1, 3} and toIndex 5, the target becomes 3,
					// where the old row 5 now sits.
					toIndex--;
				}
			}

			// 在目标行位置批量插入移动的行
			if (this.getCacheClient().getListLength(this.getEntryCacheKey(prop.getName())) // 插入位置在末尾时追加
					== toIndex - start + 1) {
				// addList receives the rows first-first, while insertList below receives them
				// last-first. Either way they end up in their original relative order.
				String[] rowsTemp = new String[rows.length];
				for (int i = 0; i < rows.length; i++) {
					rowsTemp[i] = rows[rows.length - i - 1];
				}
				this.getCacheClient().addList(getEntryCacheKey(prop.getName()), rowsTemp);
			} else {
				// Inserts right after the adjusted target. In the example above, that is list
				// index 4.
				this.getCacheClient().insertList(key, toIndex - start + 1, rows);
			}
			this.getCacheClient().expireAfter(key, CacheKeyUtil.getPageCacheKeyTimeout());
		}
	}

	/**
	 * Swaps two rows in the cached list by writing each serialized row into the other's slot.
	 * Pending local edits are flushed first, so the swapped strings include them. A loaded
	 * in-memory collection is cleared, so it is read again in the new order.
	 */
	@Override
	public void swapEntryRow(String entryName, int rowIndex1, int rowIndex2) {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "swapEntryRow")) {
			span.addTag("rowIndex1", String.valueOf(rowIndex1));
			span.addTag("rowIndex2", String.valueOf(rowIndex2));
			addCommonTag(span, entryName);

			ICollectionProperty prop = (ICollectionProperty) dt.getProperties().get(entryName);

			storeEntryChaned(prop);
			// The loaded collection is read again in the new order.
			getRootDataEntity().getDynamicObjectCollection(prop).clear();

			int start = getRootDataEntity().getDataEntityState().getEntryStartRowIndex(entryName);
			String key = getEntryCacheKey(prop.getName());

			// Both rows are read before either is overwritten.
			String strRow1 = this.getCacheClient().getListObject(key, rowIndex1 - start);
			String strRow2 = this.getCacheClient().getListObject(key, rowIndex2 - start);

			span.addLocaleTag(SPAN_LTAG_ENTRY_ROWS, entryRowCountCahe.get(entryName));
			this.getCacheClient().setListObject(key, rowIndex1 - start, strRow2);
			this.getCacheClient().setListObject(key, rowIndex2 - start, strRow1);
			this.getCacheClient().expireAfter(key, CacheKeyUtil.getPageCacheKeyTimeout());
		}
	}

	/**
	 * Writes the whole model: every entry list, then the root. It then drops all in-memory state,
	 * so the next access reads back what was stored. This is the normal way the store choice and
	 * the root key first come into existence.
	 */
	@Override
	public void storeAll(DynamicObject dataEntity) {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "storeAll")) {
			DataEntitySerializerOption option = new DataEntitySerializerOption();
			option.setIncludeComplexProperty(false);
			option.setIncludeCollectionProperty(true);
			option.setIncludeDataEntityState(true);
			option.setEncryptFields(this.getEncryptFields());

			// The serializer option here includes nested collection properties, so sub-entry rows
			// are stored inside their parent row strings.
			List<ICollectionProperty> properties = dt.getProperties().getCollectionProperties(false);
			Map<String, String[]> entryMap = new HashMap<>(properties.size());
			for (ICollectionProperty prop : properties) {
				String key = getEntryCacheKey(prop.getName());
				// Collections that are null on the given object are skipped, so their old lists
				// stay in the cache.
				DynamicObjectCollection cols = (DynamicObjectCollection) prop.getValueFast(dataEntity);
				if (cols == null)
					continue;

				String[] strRows = DataEntitySerializer.serializerToListString(prop.getItemType(), cols, option);
				entryMap.put(key, strRows);
				// The state is set on the object about to be stored and not synced, because
				// storeRootDataEntity writes it a few lines below.
				updateEntryCacheState(dataEntity, prop.getName(), strRows.length > 0, false);
				if (prop instanceof EntryProp) {
					span.addTag(SPAN_TAG_DT + "." + prop.getName(), dt.getName() + "." + prop.getName());
					span.addTag(PARAM_ROWS_SIZE + "." + prop.getName(), String.valueOf(strRows.length));
					span.addLocaleTag(PARAM_PROP + "." + prop.getName(), prop);
				}
			}

			addCommonTag(span, StringUtils.EMPTY);
			// Must come before storeRootDataEntity, because it records the big-object flag.
			// Without that flag, getCacheClient would throw on a page stored for the first time.
			storeEntryByLua(entryMap);

			storeRootDataEntity(dataEntity);

			// Cached rows and counts from before this call would be stale, so all three caches are
			// reset.
			rootDataEntity = null;
			localEntryRowCahe = new HashMap<String, Map<Integer, DynamicObject>>();
			entryRowCountCahe = new HashMap<String, Integer>();
		}
	}

	/**
	 * Wraps a single list in a map for the bulk writer.
	 */
	private void storeEntryByLua(String key, String[] strRows) {
		Map<String, String[]> entryMap = new HashMap<>();
		entryMap.put(key, strRows);
		storeEntryByLua(entryMap);
	}

	/**
	 * 判断是否启用LUA脚本，部分场景下不适合lua模式
	 * 
	 * @return Boolean
	 */
	@ScriptDeprecated
	protected boolean enableLua() {
		// 轻量化部署，关闭lua模式
		String lightWeight = System.getProperty("lightweightdeploy");
		// Lightweight deployment always turns Lua mode off, whatever the other settings say.
		if (StringUtils.isNotBlank(lightWeight) && Boolean.parseBoolean(lightWeight)) {
			return false;
		}
		// When the HA component is enabled, Lua mode is also off, with a warning.
		String ha = System.getProperty("ha.component.enable");
		if (StringUtils.isNotBlank(ha) && Boolean.parseBoolean(ha)) {
			log.warn("ha.component.enable启用，lua模式关闭。");
			return false;
		}
		// The global property is checked first. A tenant-specific
		// "<tenantCode>_redismodelcache.enablelua" is consulted only when the global one is blank.
		String enableLua = System.getProperty(REDISMODELCACHE_ENABLELUA);
		if (StringUtils.isBlank(enableLua)) {
			// This path reads the tenant code from the current request context.
			RequestContext rc = RequestContext.get();
			String code = rc.getTenantCode();
			enableLua = System.getProperty(code + "_" + REDISMODELCACHE_ENABLELUA);
		}
		// Defaults to on: when both properties are blank, the result is true.
		return StringUtils.isBlank(enableLua) || Boolean.parseBoolean(enableLua);
	}

	/**
	 * Replaces each given entry list with new contents and the page timeout. It first makes sure
	 * the store choice has been made from these same lists.
	 */
	private void storeEntryByLua(Map<String, String[]> entryMap) {
		// This call must run before getCacheClient, because getCacheClient throws while no store
		// flag exists.
		this.setCacheClientIsBigObjectFlag(entryMap);
		if (EntityTracer.isRealtime()) {
			EntityTracer.addLocaleTag("entryMap", entryMap);
		}
		// In Lua mode, each key is reset in one call with its timeout.
		if (enableLua()) {
			// 写入缓存刷新
			for (Map.Entry<String, String[]> keyValue : entryMap.entrySet()) {
				String key = keyValue.getKey();
				String[] strRows = keyValue.getValue();
				this.getCacheClient().resetList(key, strRows, CacheKeyUtil.getPageCacheKeyTimeout());
			}
		} else {
			// 删除原key
			this.getCacheClient().remove(entryMap.keySet().toArray(new String[0]));
			// 写入缓存刷新
			for (Map.Entry<String, String[]> keyValue : entryMap.entrySet()) {
				String[] strRows = keyValue.getValue();
				// In the other mode, all keys are deleted first and only non-empty arrays are
				// added back, so an empty entry leaves no list key at all.
				if (strRows.length > 0) {
					this.getCacheClient().addList(keyValue.getKey(), strRows, CacheKeyUtil.getPageCacheKeyTimeout());
				}
			}
		}
	}

	/**
	 * Replaces one entry's whole cached list from a collection. It also updates the root's cache
	 * state for that entry, drops its local rows and clears every memoized row count.
	 */
	@Override
	public void storeEntry(DynamicObjectCollection cols) {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "storeEntry")) {
			DataEntitySerializerOption option = new DataEntitySerializerOption();
			option.setIncludeComplexProperty(false);
			option.setIncludeCollectionProperty(true);
			option.setIncludeDataEntityState(true);
			option.setEncryptFields(this.getEncryptFields());

			// A null collection returns before any cache access, and the span still closes.
			if (cols == null)
				return;

			// The entry name is taken from the collection's item type, which is expected to match
			// the property name used in the keys.
			String[] strRows = DataEntitySerializer.serializerToListString(cols.getDynamicObjectType(), cols, option);
			this.storeEntryByLua(getEntryCacheKey(cols.getDynamicObjectType().getName()), strRows);
			// Synced immediately, so the stored root reflects whether this entry now has rows.
			updateEntryCacheState(cols.getRootEntity(), cols.getDynamicObjectType().getName(), cols.size() > 0, true);

			addCommonTag(span, cols.getDynamicObjectType().getName());
			span.addTag(PARAM_ROWS_SIZE, String.valueOf(strRows.length));
			span.addLocaleTag(SPAN_LTAG_ENTRY_ROWS,
					this.getCacheClient().getListLength(this.getEntryCacheKey(cols.getDynamicObjectType().getName())));

			// Local rows for this entry are dropped, because the list was just rewritten from the
			// collection.
			if (null != localEntryRowCahe) {
				localEntryRowCahe.remove(cols.getDynamicObjectType().getName());
			}

			// All row counts are cleared, not only this entry's.
			entryRowCountCahe.clear();
		}
	}

	/**
	 * Serializes the root without entry rows and writes it under the root key with the page
	 * timeout. Locale and multi-basedata collections are kept in the root, because they have no
	 * separate list the rest of the class reads.
	 */
	private void storeRootDataEntity(DynamicObject dataEntity) {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "storeRootDataEntity")) {
			DataEntitySerializerOption option = new DataEntitySerializerOption();
			option.setIncludeComplexProperty(false);
			option.setIncludeCollectionProperty(false);
			option.setIncludeDataEntityState(true);
			option.setEncryptFields(this.getEncryptFields());
			// The binder keeps the two collection kinds that getRootDataEntity and getAll skip
			// when they deal with entry lists.
			option.setDataEntityBinder(new IDataEntityBinder() {
				@Override
				public boolean isSerializProperty(IDataEntityProperty prop, DataEntitySerializerOption option) {
					// 多语言属性与多选基础资料属性始终序列化
					if (prop instanceof DynamicLocaleProperty) {
						return true;
					}
					if (prop instanceof MulBasedataProp) {
						return true;
					}
					return IDataEntityBinder.super.isSerializProperty(prop, option);
				}
			});

			String main = DataEntitySerializer.serializerToString(dataEntity, option);
			this.getCacheClient().put(getRootCacheKey(), main, CacheKeyUtil.getPageCacheKeyTimeout());
			// The dirty bits are still set on the object at this point, so the parallel-request
			// log can name them.
			this.writeParallelRequestLog(dataEntity, dataEntity.getLastDirty());
			log.debug("rootCacheKey:{},cacheStrSize:{},timeout:{}", getRootCacheKey(),
					main == null ? -1 : main.length(), CacheKeyUtil.getPageCacheKeyTimeout());
			if (span.isRealtime()) {
				span.addLocaleTag("rootCacheKey", this.getRootCacheKey());
				span.addLocaleTag("cacheStrSize", main == null ? -1 : main.length());
				span.addLocaleTag("timeout", CacheKeyUtil.getPageCacheKeyTimeout());
			}
		}
	}

	/**
	 * Total row count of an entry across all pages. It is derived from the cached list length and
	 * the root's paging information, and memoized until a mutation clears it.
	 */
	@Override
	public int getEntryRowCount(String entryName) {
		ICollectionProperty prop = (ICollectionProperty) dt.getProperty(entryName);

		Integer count = entryRowCountCahe.get(prop.getName());
		if (count == null) {
			// Without paging information, the list length is the count.
			count = this.getCacheClient().getListLength(this.getEntryCacheKey(prop.getName()));
			EntryInfo entryInfo = getRootDataEntity().getDataEntityState().getEntryInfo(entryName);
			if (entryInfo != null && entryInfo.getRowCount() != null) {
				// Last or only page: rows before the page plus the rows in the list. For example,
				// startRowIndex 900 and 95 cached rows give 995.
				if (entryInfo.getStartRowIndex() + entryInfo.getPageSize() >= entryInfo.getRowCount()) {
					count = entryInfo.getStartRowIndex() + count;
				} else {
					// Earlier page: the total adjusted by how much the page grew or shrank. For
					// example, rowCount 1000, pageSize 100 and 103 cached rows give 1003.
					count = entryInfo.getRowCount() + count - entryInfo.getPageSize();
				}
			}
			entryRowCountCahe.put(prop.getName(), count);
		}

		return count;
	}

	/**
	 * Writes back everything edited in memory: the root if any dirty bit is set, and the changed
	 * rows of every entry read through this instance. It then drops the root and the local row
	 * maps. Row counts are kept.
	 */
	@Override
	public void storeChanged() {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "storeChanged")) {
			// A root that was never loaded in this cycle is not written.
			if (rootDataEntity != null && rootDataEntity.getLastDirty().length() > 0) {
				storeRootDataEntity(rootDataEntity);
			}

			addCommonTag(span, StringUtils.EMPTY);
			// entries.
			List<ICollectionProperty> entryProps = new ArrayList<ICollectionProperty>(localEntryRowCahe.size());
			// The properties are collected first, because storeEntryChaned removes entries from
			// localEntryRowCahe. Removing them while iterating that map would fail.
			for (Map.Entry<String, Map<Integer, DynamicObject>> entry : localEntryRowCahe.entrySet()) {
				ICollectionProperty prop = (ICollectionProperty) dt.getProperty(entry.getKey());
				entryProps.add(prop);
				if (prop instanceof EntryProp) {
					span.addTag(SPAN_TAG_DT + "." + prop.getName(), dt.getName() + "." + prop.getName());
					span.addTag(PARAM_ROWS_SIZE + "." + prop.getName(), String.valueOf(entry.getValue().size()));
				}
			}

			for (ICollectionProperty prop : entryProps) {
				storeEntryChaned(prop);
			}

			saveRemovedItemFlag();

			// Later reads deserialize fresh copies, so stale in-memory objects are not reused.
			rootDataEntity = null;
			localEntryRowCahe = new HashMap<String, Map<Integer, DynamicObject>>();
		}
	}

	/**
	 * Flushes the dirty rows of one entry from the local map to the cached list, then always
	 * removes that entry's local map. Callers that are about to shift list indices rely on that
	 * removal.
	 */
	private void storeEntryChaned(ICollectionProperty prop) {
		Map<Integer, DynamicObject> entry = localEntryRowCahe.get(prop.getName());

		if (entry != null) {
			boolean resetExpirationTime = false;
			Map<Integer, DynamicObject> data = new HashMap<>();
			for (Map.Entry<Integer, DynamicObject> entryRow : entry.entrySet()) {
				DynamicObject rowDataEntity = entryRow.getValue();
				// A row counts as changed when it or any of its sub-entry rows has a dirty bit.
				if (this.isEntryRowChanged(rowDataEntity)) {
					data.put(entryRow.getKey(), rowDataEntity);
					resetExpirationTime = true;
				}
			}
			// Up to five changed rows are written one element at a time. With zero changed rows
			// nothing is written.
			if (data.size() <= 5) {
				int i = 0;
				for (Map.Entry<Integer, DynamicObject> row : data.entrySet()) {
					String entryRowStr = serializerEntryRow(prop, row.getValue());
					this.getCacheClient().setListObject(getEntryCacheKey(prop.getName()), row.getKey(), entryRowStr);
					if (EntityTracer.isRealtime()) {
						EntityTracer.addTag("entryRowStr" + i, entryRowStr);
						i++;
					}
				}
			} else {
				// Above five, the list is read once, patched at the changed indices and written
				// back whole. That rewrite may also set the store choice if it was not set yet.
				String[] strRows = this.getCacheClient().getList(getEntryCacheKey(prop.getName()));
				for (Map.Entry<Integer, DynamicObject> row : data.entrySet()) {
					// The local-map key is the list index, so it addresses the string array
					// directly.
					strRows[row.getKey()] = serializerEntryRow(prop, row.getValue());
				}
				this.storeEntryByLua(getEntryCacheKey(prop.getName()), strRows);
			}
			// The expiry is only refreshed when something was written.
			if (resetExpirationTime) {
				this.getCacheClient().expireAfter(getEntryCacheKey(prop.getName()),
						CacheKeyUtil.getPageCacheKeyTimeout());
			}
		}
		localEntryRowCahe.remove(prop.getName());
	}

	/**
	 * Checks the row's own dirty bits, then the dirty bits of rows in its nested collections, one
	 * level down. Only the row's own dirty bits are logged for parallel requests.
	 */
	private boolean isEntryRowChanged(DynamicObject rowDataEntity) {
		if (rowDataEntity.getLastDirty().length() > 0) {
			
			this.writeParallelRequestLog(rowDataEntity, rowDataEntity.getLastDirty());
			return true;
		} else {
			IDataEntityType entryType = rowDataEntity.getDataEntityType();
			// Sub-entry rows count too, because the row string includes its nested collections.
			for (ICollectionProperty prop : entryType.getProperties().getCollectionProperties(false)) {
				DynamicObjectCollection cols = (DynamicObjectCollection) prop.getValueFast(rowDataEntity);
				for (DynamicObject row : cols) {
					if (row.getLastDirty().length() > 0) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Builds a complete model with every entry loaded into the root. Pending edits are flushed
	 * first, so the result includes them.
	 */
	@Override
	public DynamicObject getAll() {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "getAll")) {
			this.storeChanged();

			// The root is reloaded without reference data, because reference data is filled once
			// for the whole tree at the end.
			DynamicObject dataEntity = getRootDataEntity(false, true);
			DataEntityDeserializerOption option = new DataEntityDeserializerOption();
			option.setIncludeDataEntityState(true);
			option.setEncryptFields(this.getEncryptFields());

			for (ICollectionProperty prop : dt.getProperties().getCollectionProperties(false)) {
				if (prop instanceof DynamicLocaleProperty || prop instanceof MulBasedataProp) {
					continue;
				}
				DynamicObjectCollection cols = (DynamicObjectCollection) prop.getValueFast(dataEntity);

				String[] strRows = this.getCacheClient().getList(getEntryCacheKey(prop.getName()));
				// Used as an expiry check for a single entry. The root says the entry had rows,
				// but the list is empty, so its key must have expired while the root key remained.
				if (checkEntryDataState) {
					boolean entryCacheState = dataEntity.getDataEntityState().getCacheState(prop.getName());
					if (entryCacheState == true && strRows.length == 0) {
						throw new KDException(new ErrorCode("bos.pageCacheInvalid", ResManager.loadKDString(
								"页面未初始化或者已经过期，请重新打开---从缓存读取模型数据失败,键值:%s", "RedisModelCache_0",
								"bos-entity-core")), new Object[] { getEntryCacheKey(prop.getName()) });
					}
				}

				IDataEntityType itemType = prop.getItemType();
				// Deserializes into the root's own collection, so the returned object holds all
				// rows.
				DataEntitySerializer.deserializerFromListString(cols, itemType, strRows, option);
				// Marks the snapshot as loaded again, undoing the flag getRootDataEntity set.
				setDataLoaded(itemType.getAlias(), true);
				setSeq(cols.getStartRowIndex(), cols, itemType);// 设置序列号
				if (prop instanceof EntryProp) {
					span.addTag(SPAN_TAG_DT + "." + prop.getName(), dt.getName() + "." + prop.getName());
					span.addTag(PARAM_ROWS_SIZE + "." + prop.getName(), String.valueOf(strRows.length));
					span.addLocaleTag(PARAM_PROP + "." + prop.getName(), prop);
					span.addLocaleTag(PARAM_ROWS + "." + prop.getName(), strRows);
				}
			}

			addCommonTag(span, StringUtils.EMPTY);
			// One reference-data fill over the root covers the entry rows just attached.
			refProvide.fillReferenceData(new Object[] { dataEntity }, dt);
			return dataEntity;
		}
	}

	/**
	 * Removes all rows of one entry from the cache, from the in-memory collection and from the
	 * filter handler. The count is then known to be zero.
	 */
	@Override
	public void deleteEntryData(String entryName) {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "deleteEntryData")) {

			ICollectionProperty prop = (ICollectionProperty) dt.getProperty(entryName);
			span.addLocaleTag(SPAN_LTAG_ENTRY_ROWS, this.getCacheClient().getListLength(getEntryCacheKey(prop.getName())));
			// With the list key removed, getEntryRowCount would see length 0.
			this.getCacheClient().remove(new String[] { getEntryCacheKey(prop.getName()) });
			// The synced state false keeps getAll from treating the missing list as an expired
			// page.
			updateEntryCacheState(getRootDataEntity(), prop.getName(), false, true);

			DynamicObjectCollection cols = getRootDataEntity().getDynamicObjectCollection(prop);
			if (!cols.isEmpty()) {
				cols.clear();
			}
			// The removed-item flag is set only when rows of this entry had been read into the
			// local map.
			Map<Integer, DynamicObject> entryRows = localEntryRowCahe.get(prop.getName());
			if (entryRows != null) {
				entryRows.clear();
			}
			this.setRemovedItemFlag(true);
			// The count is stored directly as 0 instead of being invalidated.
			entryRowCountCahe.put(prop.getName(), 0);
			entryFilterHandler.clearFilterRKList(entryName);
			addCommonTag(span, entryName);
			span.addLocaleTag(PARAM_PROP, prop);
			span.fireEvent(EVENT_REMOVEALL);
		}
	}

	/**
	 * Returns the full row collection of an entry. If the root's collection is empty, the rows are
	 * loaded from the cached list. Rows already in the local map replace the loaded copies, so
	 * edited objects are kept. Other loaded rows are registered in the local map, so later edits
	 * are flushed.
	 */
	@Override
	public DynamicObjectCollection getEntryRowDataEntities(EntryProp prop) {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "getEntryRowDataEntities")) {
			span.addTag(SPAN_TAG_DT, dt.getName() + "." + prop.getName());

			DynamicObject dataEntity = getRootDataEntity();
			DynamicObjectCollection cols = (DynamicObjectCollection) prop.getValueFast(dataEntity);
			// A non-empty collection is treated as already loaded and returned as it is.
			if (cols == null || cols.isEmpty()) {
				Map<Integer, DynamicObject> rowsFromLocal = localEntryRowCahe.get(prop.getName());
				if (rowsFromLocal == null) {
					rowsFromLocal = new HashMap<Integer, DynamicObject>(32);
					localEntryRowCahe.put(prop.getName(), rowsFromLocal);
				}

				String[] strRows = this.getCacheClient().getList(getEntryCacheKey(prop.getName()));
				IDataEntityType itemType = prop.getItemType();
				DataEntityDeserializerOption option = new DataEntityDeserializerOption();
				option.setIncludeDataEntityState(true);
				option.setEncryptFields(this.getEncryptFields());
				DataEntitySerializer.deserializerFromListString(cols, itemType, strRows, option);
				// Marks the entry as loaded in the PK snapshots.
				setDataLoaded(itemType.getAlias(), true);

				if (cols != null) {
					refProvide.fillReferenceData(cols.toArray(), cols.getDynamicObjectType());
					setSeq(cols.getStartRowIndex(), cols, itemType);// 增加序列号

					// List index i matches the local-map key, because this collection holds
					// exactly the cached list.
					for (int i = 0; i < cols.size(); i++) {
						DynamicObject entryRow = rowsFromLocal.get(i);
						if (entryRow == null) {
							rowsFromLocal.put(i, cols.get(i));
						} else {
							cols.set(i, entryRow);
						}
					}
				}
			}

			addCommonTag(span, prop.getName());
			return cols;
		}
	}

	/**
	 * Deletes every cache key of this page from both stores, because the store choice may not be
	 * resolved in this instance. It then deletes the big-object flag and drops local state.
	 * localEntryRowCahe becomes null, not an empty map.
	 */
	@Override
	public void release() {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "release")) {
			List<String> keys = new ArrayList<>(10);
			keys.add(getRootCacheKey());
			for (ICollectionProperty prop : dt.getProperties().getCollectionProperties(false)) {
				keys.add(getEntryCacheKey(prop.getName()));
				if (prop instanceof EntryProp) {
					span.addTag(SPAN_TAG_DT + "." + prop.getName(), dt.getName() + "." + prop.getName());
				}
			}

			addCommonTag(span, StringUtils.EMPTY);
			log.debug("rootCacheKey:{}", this.getRootCacheKey());
			if (span.isRealtime()) {
				span.addLocaleTag("rootCacheKey", this.getRootCacheKey());
			}
			// Keys are removed from both stores without reading the flag, so no store resolution
			// is needed.
			cache.remove(keys.toArray(new String[keys.size()]));
			cacheBO.remove(keys.toArray(new String[keys.size()])); // make sure.
			// The flag key is always kept in the normal store.
			cache.remove(new String[] { getRedisModelCacheIsBigObjectKey() });
			rootDataEntity = null;
			localEntryRowCahe = null;
		}
	}

	/**
	 * Serializes entry rows with their nested collections and state, using this instance's
	 * encryption fields. Used for appends and inserts.
	 */
	private String[] serializerEntryRows(ICollectionProperty prop, List<DynamicObject> cols) {
		DataEntitySerializerOption option = new DataEntitySerializerOption();
		option.setIncludeComplexProperty(false);
		option.setIncludeCollectionProperty(true);
		option.setIncludeDataEntityState(true);
		option.setEncryptFields(this.getEncryptFields());
		return DataEntitySerializer.serializerToListString(prop.getItemType(), cols, option);
	}

	/**
	 * The single-row form of serializerEntryRows, with the same options, returning the only
	 * element.
	 */
	private String serializerEntryRow(ICollectionProperty prop, DynamicObject o) {
		DataEntitySerializerOption option = new DataEntitySerializerOption();
		option.setIncludeComplexProperty(false);
		option.setIncludeCollectionProperty(true);
		option.setIncludeDataEntityState(true);
		option.setEncryptFields(this.getEncryptFields());
		List<DynamicObject> cols = new ArrayList<DynamicObject>(1);
		cols.add(o);
		return DataEntitySerializer.serializerToListString(prop.getItemType(), cols, option)[0];
	}

	/**
	 * Reports unsaved in-memory edits without writing anything: a dirty root, or a dirty local row
	 * or sub-row.
	 */
	@Override
	public boolean isChanged() {
		if (rootDataEntity != null && rootDataEntity.getLastDirty().length() > 0) {
			return true;
		}

		// Only rows read through this instance are checked. Rows never loaded cannot carry edits.
		for (Map.Entry<String, Map<Integer, DynamicObject>> entry : localEntryRowCahe.entrySet()) {
			for (Map.Entry<Integer, DynamicObject> entryRow : entry.getValue().entrySet()) {
				DynamicObject rowDataEntity = entryRow.getValue();
				if (isEntryRowChanged(rowDataEntity)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * 设置所有Redis Key过期时间
	 */
	@Override
	public void expireAfter(int timeout) {
		// Returns quietly when no store can be resolved, for example when the page was never
		// stored.
		if (getCacheClient(false) == null) {
			return;
		}

		getCacheClient().expireAfter(this.getRootCacheKey(), timeout);
		// The flag key lives in the normal store, whichever store holds the data.
		cache.expireAfter(getRedisModelCacheIsBigObjectKey(), timeout);
		for (ICollectionProperty prop : dt.getProperties().getCollectionProperties(false)) {
			// Skips the same collection kinds that getAll skips; they are stored in the root
			// string.
			if (prop instanceof DynamicLocaleProperty || prop instanceof MulBasedataProp) {
				continue;
			}
			getCacheClient().expireAfter(getEntryCacheKey(prop.getName()), timeout);
		}
	}

	/**
	 * Reports whether a root exists, either loaded in memory or stored in the cache. It never
	 * throws for a missing page.
	 */
	@Override
	public boolean isExistDataEntity() {
		if (rootDataEntity != null)
			return true;

		// Without the store flag, the page is treated as not existing.
		if (getCacheClient(false) == null) {
			return false;
		}

		String strMain = getCacheClient().get(getRootCacheKey());
		return StringUtils.isNotBlank(strMain);
	}

	/**
	 * Tags a span with the entity name, plus the entry name when one is given. It also records the
	 * current root and entity type as local tags.
	 */
	private void addCommonTag(EntityTraceSpan span, String entryName) {
		if (StringUtils.isNotEmpty(entryName))
			span.addTag(SPAN_TAG_DT, dt.getName() + "." + entryName);
		else
			span.addTag(SPAN_TAG_DT, dt.getName());

		span.addLocaleTag(SPAN_LTAG_ROOTDATAENTITY, rootDataEntity);
		span.addLocaleTag(SPAN_LTAG_DT, dt);
	}

	/**
	 * Filtering needs all rows, so the entry is loaded in full first. This requires the provider
	 * to be an AbstractFormDataModel and the property to be an EntryProp.
	 */
	@Override
	public void filterEntry(String entryKey, EntryQueryParam queryParam) {
		IDataEntityProperty prop = ((AbstractFormDataModel) refProvide).getProperty(entryKey);
		DynamicObjectCollection entryDataEntities = this.getEntryRowDataEntities((EntryProp) prop);
		entryFilterHandler.filterEntry(entryKey, queryParam, entryDataEntities);
	}

	/**
	 * Like filterEntry, the entry is loaded in full, and the search runs over the rows from
	 * startRowIndex to endRowIndex.
	 */
	@Override
	public List<Object> searchEntryFieldData(String entryKey, EntryQueryParam queryParam, int startRowIndex,
			int endRowIndex) {
		IDataEntityProperty prop = ((AbstractFormDataModel) refProvide).getProperty(entryKey);
		DynamicObjectCollection entryDataEntities = this.getEntryRowDataEntities((EntryProp) prop);
		return entryFilterHandler.searchEntryFieldData(entryKey, queryParam, entryDataEntities, startRowIndex,
				endRowIndex);
	}

	/**
	 * With filtering active, the count is the number of filtered row keys; otherwise it is the
	 * entry's total row count.
	 */
	@Override
	public int getFilterEntryRowCount(String entryKey) {
		if (((AbstractFormDataModel) refProvide).isFilterAndSortModel(entryKey)) {
			return entryFilterHandler.getFilterRkList(entryKey).size();
		} else {
			return this.getEntryRowCount(entryKey);
		}
	}

	/**
	 * Returns a page of visible rows. In filter mode, positions in the filtered list are mapped to
	 * row keys, which are then fetched.
	 */
	@Override
	public DynamicObject[] getFilterEntryRows(String entryKey, int startRowIndex, int endRowIndex) {
		boolean isFilterAndSortModel = ((AbstractFormDataModel) refProvide).isFilterAndSortModel(entryKey);
		if (isFilterAndSortModel) {
			ArrayList<Integer> filterRkList = entryFilterHandler.getFilterRkList(entryKey);
			// End is clamped to the filtered count. With filtered keys [2, 7, 9, 15],
			// startRowIndex 1 and endRowIndex 10, end becomes 4, and the keys fetched are 7, 9 and
			// 15.
			endRowIndex = Math.min(filterRkList.size(), endRowIndex);

			int[] rowIndexs = new int[endRowIndex - startRowIndex];
			for (int i = startRowIndex; i < endRowIndex; i++) {
				rowIndexs[i - startRowIndex] = filterRkList.get(i).intValue();
			}
			List<DynamicObject> dynamicObjects = this.getEntryRowDataEntitiesByRowkeys(entryKey, rowIndexs);
			return dynamicObjects
					.toArray(new DynamicObject[dynamicObjects.size()]);
		} else {
			List<DynamicObject> dynamicObjects = this.getEntryRowDataEntities(entryKey, startRowIndex, endRowIndex);
			if (dynamicObjects == null) {
				return new DynamicObject[0];
			}
			return dynamicObjects.toArray(new DynamicObject[dynamicObjects.size()]);
		}
	}

	
	/**
	 * Delegates directly to the filter handler.
	 */
	@Override
	public List<Integer> getFilterEntryRowKeys(String entryKey, int startRowIndex, int endRowIndex) {
		return entryFilterHandler.getFilterEntryRowKeys(entryKey, startRowIndex, endRowIndex);
	}
	

	/**
	 * Outside filter mode, the given row keys are returned unchanged.
	 */
	@Override
	public List<Integer> getFilterIndexByRowKeys(String entryKey, List<Integer> rowkeyList) {
		boolean isFilterAndSortModel = ((AbstractFormDataModel) refProvide).isFilterAndSortModel(entryKey);
		if (isFilterAndSortModel) {
			return entryFilterHandler.getFilterIndexByRowKeys(entryKey, rowkeyList);
		} else {
			return rowkeyList;
		}
	}
	
	
	/**
	 * Outside filter mode, the list is returned unchanged and no sorting is applied.
	 */
	@Override
	public List<Integer> filterSortByRowKeys(String entryKey, List<Integer> rowkeyList) {
		boolean isFilterAndSortModel = ((AbstractFormDataModel) refProvide).isFilterAndSortModel(entryKey);
		if (isFilterAndSortModel) {
			return entryFilterHandler.filterSortByRowKeys(entryKey, rowkeyList);
		} else {
			return rowkeyList;
		}
	}

	/**
	 * Asks the filter handler directly, unlike the other filter methods, which ask the data model.
	 */
	@Override
	public boolean isFilterAndSortModel(String entryKey) {
		return entryFilterHandler.isFilterAndSortModel(entryKey);
	}

	@Override
	public EntryQueryParam getEntryQueryParam(String entryKey) {
		return entryFilterHandler.getEntryQueryParam(entryKey);
	}

	/**
	 * The throwing form, used wherever the page must already exist.
	 */
	private ModelCacheStorage getCacheClient() {
		return getCacheClient(true);
	}

	/**
	 * Resolves the store from the memoized choice or from the big-object flag kept in the normal
	 * store. A missing flag gives null, or a page-invalid exception when throwError is true.
	 */
	private ModelCacheStorage getCacheClient(boolean throwError) {
		if (useCache != null) {
			return useCache;
		}

		// The flag is always read from the normal store, because it has to be found before the
		// store is known.
		String str = cache.get(this.getRedisModelCacheIsBigObjectKey());
		if (StringUtils.isNotBlank(str)) {
			// "true" (case-insensitive) selects the big-object store; any other non-blank value
			// selects the normal one.
			boolean isBig = Boolean.parseBoolean(str);
			useCache = isBig ? cacheBO : cache;
			return useCache;
		}

		// The non-throwing callers treat null as "page not present".
		if (!throwError) {
			return null;
		}

		KDException e = new KDException(new ErrorCode("bos.pageCacheInvalid", ResManager.loadKDString(
				"页面未初始化或者已经过期，请重新打开---获取缓存连接客户端失败，键值:%s。", "RedisModelCache_3",
				"bos-entity-core")), new Object[] { this.getRootCacheKey() });
		EntityTracer.addLocaleTag("pageId", pageId);
		EntityTracer.addLocaleTag(SPAN_LTAG_DT, dt);
		EntityTracer.throwException(e);
		throw e;
	}

	/**
	 * Decides the store from the sizes of the lists about to be written, once per page. The flag
	 * is written with the page timeout, and a flag already in the cache wins over the current
	 * sizes.
	 */
	private void setCacheClientIsBigObjectFlag(Map<String, String[]> entryMap) {
		// 无需重复判断
		if (useCache != null) {
			// Already decided in this instance, so nothing is computed again.
			return;
		}

		String key = this.getRedisModelCacheIsBigObjectKey();
		String str = cache.get(key);
		boolean isBig = false;
		// The sizes are only measured when no flag exists yet; the first bulk write decides the
		// store.
		if (StringUtils.isBlank(str)) {
			int rowsizeMax = -1;
			int bytesMax = 0;
			for (Map.Entry<String, String[]> keyValue : entryMap.entrySet()) {
				String[] strRows = keyValue.getValue();
				int bytes = 0;
				for (int i = 0; i < strRows.length; i++) {
					// Sizes are measured as bytes in the platform default charset, summed per
					// entry.
					bytes = strRows[i].getBytes().length + bytes;
				}

				rowsizeMax = Math.max(rowsizeMax, strRows.length);
				bytesMax = Math.max(bytesMax, bytes);
			}

			// For example, an entry with 25000 rows, or with 12000000 bytes in total, selects the
			// big-object store.
			if (rowsizeMax > SWITCH_TO_BIGCACHE_ENTRY_AMOUNT || bytesMax > SWITCH_TO_BIGCACHE_BYTES) {
				isBig = true;
			}

			// The flag expires with the page timeout. expireAfter and release handle it together
			// with the page keys.
			cache.put(key, String.valueOf(isBig), CacheKeyUtil.getPageCacheKeyTimeout());
		} else {
			isBig = Boolean.parseBoolean(str);
		}

		// The choice is memoized, so later getCacheClient calls in this instance do not read the
		// flag.
		useCache = isBig ? cacheBO : cache;
	}

	/**
	 * 大对象缓存标识的缓存键
	 */
	private String getRedisModelCacheIsBigObjectKey() {
		// For example "<acctId>.redismodelcache.isbigobject.<entity>.<pageId>".
		return String.format("%s.redismodelcache.isbigobject.%s.%s", CacheKeyUtil.getAcctId(), dt.getName(), pageId);
	}

	/**
	 * 单据并行请求，如果将数据写入缓存，打印该日志，方便后续处理
	 **/
	private void writeParallelRequestLog(DynamicObject obj, BitSet dirtyArray) {
		// Logs only when the provider is an IDataModel, the object is non-null, and it has dirty
		// bits.
		if (!(this.refProvide instanceof IDataModel)) {
			return;
		}

		if (obj != null && dirtyArray.length() > 0) {
			IDataModel dataModel = (IDataModel) this.refProvide;
			try {
				// Logs only when the context variable is exactly Boolean true for this request.
				Object parallel = dataModel.getContextVariable("formaction_parallelwebrequest");
				if (parallel instanceof Boolean && (Boolean) parallel) {
					if (obj.getDataEntityType() != null) {
						DataEntityPropertyCollection props = obj.getDataEntityType().getProperties();
						StringBuilder builder = new StringBuilder();
						builder.append("parallelwebrequest warnning:").append("\r\n").append("dt:")
								.append(obj.getDataEntityType().getExtendName()).append("\r\n").append("dirtyprops:")
								.append("[");
						int proplength = props.size();
						int dirtyLength = dirtyArray.length();
						for (int i = 0; i < dirtyArray.length(); i++) {
							if (dirtyArray.get(i)) {
								// A dirty index beyond the property count is written as "???" with
								// its index, instead of failing.
								boolean indexOutOfBounds = i >= proplength;
								builder.append(String.format("%s(%s)",
										indexOutOfBounds ? "???" : props.get(i).getName(), i));
								if (i < dirtyLength - 1) {
									builder.append(",");
								}
							}
						}
						builder.append("]");
						RedisModelCache.log.info(builder.toString());
					}

				}
			} catch (Exception e) {
				// Any failure while building the message is reduced to this one info line, so
				// writing to the cache is not interrupted.
				RedisModelCache.log.info("parallelwebrequest warnning:  exists dirtyArray , match prop error");
			}
		}

	}
	
    /** * 获取加密的配置项的值 */
    private boolean isEncrypt() {
        // Defaults to false with no request context, or when the tenant setting is blank.
        boolean isEncrypt = false;
        RequestContext rc = RequestContext.get();
        if (rc != null) {
            // Read per tenant, so the setting can differ between tenants.
            String str = SystemPropertyUtils.getProptyByTenant(REDISMODELCACHE_ENCRYPT, rc.getTenantId());
            if (StringUtils.isNotBlank(str)) {
                isEncrypt = Boolean.parseBoolean(str);
            }
        }
        return isEncrypt;
    }
}
