/*
 * Backs a form with a data model: it holds the root DynamicObject behind a repository and tracks
 * dirty state, initialization depth, per-entry row state and named context variables, while
 * ModelEventProxy lets plugins take part in creating and loading data. All constructors go through
 * a private one that builds the call manager, dirty manager, event proxy and a default
 * PropChangedContainer, then register the proxy and container in the services map. The repository
 * is picked lazily: a cache repository while no root object is held, a local one otherwise.
 * createNewData and getDataEntity(true) swap in a local repository around a new or fully loaded
 * object. Paired beginInit/endInit calls hold back the after-add-row event while rows are created.
 */
package kd.bos.entity.datamodel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.io.Serializable;
import java.math.BigDecimal;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DataEntityPropertyChangedEventArgs;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.privacy.PrivacyCenterUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.ITreeEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.RefEntityTypeCache;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterTogetherMoveEntryRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeSetItemValueEventArgs;
import kd.bos.entity.datamodel.events.BeforeTogetherMoveEntryRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.DefaultPropChangedContainer;
import kd.bos.entity.datamodel.events.DragRowGridToGridEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.IDataModelListener;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.datamodel.events.PropChangedContainer;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.TotalEntriesEventArgs;
import kd.bos.entity.entry.EntryRowLimiterService;
import kd.bos.entity.filter.FilterUtil;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.manager.IPluginManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldPropSeq;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.IFieldSeq;
import kd.bos.entity.property.ITreeEntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.entity.property.TreeSubEntryProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.filter.helper.RefBillDataSearchHelper;
import kd.bos.flex.FlexService;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.mservice.svc.attach.IAttachmentProp;
import kd.bos.mservice.svc.picture.IPictureProp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.ICorePermissionService;
import kd.bos.script.annotations.KSMethod;
import kd.bos.service.IBaseDataService;
import kd.bos.service.ITimeService;
import kd.bos.service.ServiceFactory;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.CollectionUtils;
import kd.bos.utils.ObjectCheckUtil;
import kd.sdk.annotation.SdkPublic;
import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang.ArrayUtils;

/**
 * 描述: 表单数据模型抽象实现
 * 表单数据实体
 */
@SdkPublic
public abstract class AbstractFormDataModel implements IDataModel, IRefrencedataProvider {
	
	/**
	 * Shared logger; the flex fill path uses it to record properties and rows it skips instead of
	 * throwing.
	 */
	private static Log log = LogFactory.getLog(AbstractFormDataModel.class);
	
	/**
	 * Trace type shared by every EntityTracer span opened in this class, so model calls can be
	 * filtered together.
	 */
	private final static String TRACETYPE_DATAMODEL = "datamodel";
	/**
	 * Tag names and values written on trace spans; the null marker stands in for absent arguments
	 * so spans never carry a Java null.
	 */
	private final static String TRACE_NULL_VALUE = "null";
	private final static String TRACE_TAG_MAINTYPE = "mainEntityType";
	private final static String TRACE_TAG_ENTRYPROP = "entryProp";
	private final static String TRACE_TAG_ENTRYKEY = "entrykey";
	private final static String TRACE_TAG_PROP = "prop";
	private final static String TRACE_TAG_KEY = "key";
	private final static String TRACE_TAG_NAME = "name";
	private final static String TRACE_TAG_VALUE = "value";
	private final static String TRACE_TAG_ID = "id";
	private final static String TRACE_TAG_NUMBER = "number";
	private final static String TRACE_TAG_ROW = "row";
	private final static String TRACE_TAG_ROWINDEX = "rowIndex";
	private final static String TRACE_TAG_ROWCOUNT = "rowCount";
	private final static String TRACE_TAG_PARENTROWINDEX = "parentRowIndex";
	private final static String TRACE_TAG_DATAENTITY = "dataEntity";
	private final static String TRACE_TAG_QFILTERS = "qFilters";
	private final static String TRACE_TAG_DYNAMICOBJECT = "DynamicObject";
	private final static String TRACE_TAG_SHOWAPPROVED = "isShowApproved";
	public static final String SEQ_FIELD_NAME = "seq";
	/**
	 * Resource project passed to ResManager.loadKDString for every localized message built here.
	 */
	private static final String BOS_ENTITY_CORE = "bos-entity-core";
	private static final String ABSTRACT_FORM_DATA_MODEL_2 = "AbstractFormDataModel_2";
	private static final String ABSTRACT_FORM_DATA_MODEL_3 = "AbstractFormDataModel_3";
	private static final String NOT_IMPLEMENTED_MESSAGE = "not implements!!!";
	private static final String ABSTRACT_FORM_DATA_MODEL_11 = "AbstractFormDataModel_11";
	private static final String ENTRY_ISFILTER = "entryIsFilter";
	private static final String ENTRY_QUERYPARAM = "entryQueryParam";
	
	/**
	 * Localized message for a blank entry key, used when batchCreateNewEntryRow rejects its
	 * arguments.
	 */
	private String getBlankEntryKeyMessage() {
		return ResManager.loadKDString("参数 'entrykey' 不能为空。", "AbstractFormDataModel_17", BOS_ENTITY_CORE);
	}
	
	/**
	 * Localized message used when the entry key resolves to no property of the entity type.
	 */
	private String getNotEntryMessage() {
		return ResManager.loadKDString("必须是为单据体创建新行。", "AbstractFormDataModel_18", BOS_ENTITY_CORE);
	}
	
	/**
	 * Created by getAttachmentService on first use and reused after that.
	 */
	private IAttachmentService iAttachmentService = null;
	
	/**
	 * Created once in the private constructor and never replaced; getCallManager hands out this
	 * same instance.
	 * Before initialization, setValuePrivate and setFieldValueForWebApi push each cell write here
	 * and pop it afterwards; a write goes ahead only when Push returns true.
	 */
	private final SetValueCallManager<SetValueCallInfo> callManager;

	
	/**
	 * Receives this model at construction; getDataChanged reads its flag, setDataChanged writes
	 * it, and default filling and new rows clear it.
	 * 单据数据管理器。管理单据单据状态
	 * 界面脏数据管理器
	 * Used to clear dirty marks on rows that were just added, so that filling in defaults does not
	 * show up as a user change.
	 * Supplies getDirty and the no-data-row clean-up; release sets it to null, so those calls need
	 * a model that has not been released.
	 */
	private DirtyManager dirtyManager;

	
	/**
	 * Replaced by an empty map each time createNewData builds data without a supplied object, so
	 * state from earlier data is not carried over.
	 * Per-entry state maps keyed by entry key, created lazily by getEntryState; the current row is
	 * stored under "row".
	 */
	Map<String, Object> entryStates = new HashMap<String, Object>();

	
	/**
	 * Named values read back by createNewData, which checks "fireAfterCreateNewData" and
	 * "MODEL_INIT_BY_WEBAPI" to decide whether to fire the after-create event.
	 */
	private Map<String, Object> contextVariable = new HashMap<String, Object>();
	
	/**
	 * Root object; a null value makes getRepository choose the cache repository, a non-null one
	 * the local repository.
	 * Holds the model's root entity; updateCache clears it unless onSetValue is true.
	 */
	protected DynamicObject dataEntity;

	
	/**
	 * Set after the first warning about an entry growing past 200000 rows, so that warning is
	 * logged at most once for each model instance.
	 */
	private boolean entryRowExceedLogFlag = false;

	
	/**
	 * Nesting depth of beginInit/endInit; the model counts as initializing while it is above zero,
	 * so every beginInit needs a matching endInit, and an extra endInit drives it below zero and
	 * reads as not initializing.
	 */
	protected AtomicInteger initCounter = new AtomicInteger(0);

	
	/**
	 * Built lazily by getRepository and replaced outright by createNewData and
	 * getDataEntity(true).
	 * Backing store that the row operations use to insert, append, delete and move rows.
	 * Storage used by every read and cache call; updateCache clears it together with dataEntity.
	 */
	protected IDataModelRepository repository;

	
	/**
	 * Set directly by the temporary-model constructor; otherwise resolved on first call to
	 * getMainEntityType and kept from then on.
	 */
	private MainEntityType mainEntityType;

	
	/**
	 * Stays null for models built with the MainEntityType constructor.
	 */
	protected String pageId;
	
	
	private String entityName;
	
	/**
	 * 应用ID，用户OP权限转化 可为空
	 * 当前模型所属的appid
	 * Passed unchanged to both FilterUtil filter builders in setItemValueByNumber and
	 * setItemValueByID.
	 */
	private String appId;
	
	/**
	 * Default permission item, overwritten only by the five-argument constructor.
	 * Package-private value handed to FilterUtil as the permission item when the default F7
	 * filters are built.
	 */
	String permissionItem = "47156aff000000ac";
	/**
	 * 装入模型的种种对象
	 */
	private Map<Class<?>, Object> services;
	
	
	/**
	 * Set to true by batchCreateNewEntryRow once its arguments pass validation, even when no rows
	 * end up created.
	 * Also set to true by the other row-creation paths; nothing in this class sets it back to false.
	 * Set to true by copy and delete operations once they change the rows.
	 */
	private boolean cacheIsDirty = false;

	/**
	 * 时间服务
	 */
	ITimeService timeService;
	
	/**
	 * 模型事件/回调代理
	 * Dispatches the add, delete, move and drag events; callers read event cancel flags from it
	 * before applying a change.
	 */
	protected ModelEventProxy modelEventProxy;
	
	/**
	 * property change event container
	 * 属性改变事件缓存器，挂起时缓存属性改变事件。
	 */
	private PropChangedContainer propChangedContainer;
	
	/**
	 * 用户选中配置、基础资料启用禁用校验缓存
	 */
	private Map<String, Map<String, Boolean>> bdPkEnableCheckCache = new HashMap<>();
	
	/**
	 * 填充过主键，但已设置禁用的字段key
	 * Maps a base data entity number to its status field name. A blank value means the entity has no
	 * status field, so its values are always kept. Filled by getDisableFieldKey when beginCopy runs.
	 */
	private Map<String, String> refBdDisableFieldKeys = new HashMap<>();
	
	/**
	 * Maps a reference id property to the base data property whose status decides it; when a
	 * property has no entry, its value is kept.
	 */
	private Map<ISimpleProperty, IDataEntityProperty> refIdBaseDBMaps = new HashMap<>();
	
	/**
	 * 调用复制单行是否能复制禁用数据的控制
	 * Three states: null means the context variable has not been read yet, false means the copy
	 * check is off, and true means the check is on and the caches are built. endCopy resets it to
	 * null.
	 */
	private Boolean isCopyWithDisabledCheck_init = null;
	
	/**
	 * Set to true only while the initialization branch of a setValue call fires its event and
	 * writes the value; the finally blocks reset it even when either step throws.
	 * When true, updateCache keeps dataEntity and repository instead of clearing them.
	 */
	private boolean onSetValue = false; // 是否是由setValue引发的onPropertyChanged事件
	
	/**
	 * 各构造函数共用的初始化
	 */
	private AbstractFormDataModel() {
		super();
		// These three objects must exist before any public constructor body runs, because each one
		// registers or reads them.
		callManager = new SetValueCallManager<SetValueCallInfo>();
		dirtyManager = new DirtyManager(this);
		// The proxy has to be built before the default container, which takes it as its event
		// source.
		modelEventProxy = new ModelEventProxy();
		// 缺省的PropertyChangedEventHanlder.
		propChangedContainer = new DefaultPropChangedContainer(this, modelEventProxy);
	}

	/**
	 * 临时构造模型对象时用的构造函数
	 * 
	 * @param dataEntityType
	 *            主实体类型
	 */
	public AbstractFormDataModel(MainEntityType dataEntityType) {
		this();
		// The type is given here, so getMainEntityType never looks it up in the metadata cache and
		// never fires the get-entity-type event for this model.
		this.mainEntityType = dataEntityType;
		entityName = dataEntityType.getName();
		// A fresh map holds only the proxy and the container; pageId stays null.
		services = new HashMap<>(4);
		services.put(ModelEventProxy.class, modelEventProxy);
		services.put(PropChangedContainer.class, propChangedContainer);
	}

	/**
	 * 表单运行期用的标准构造函数
	 * 
	 * @param entityName
	 *            数据实体类名
	 * @param pageId
	 *            页面标识
	 * @param services
	 *            被添加到模型中的服务对象
	 */
	public AbstractFormDataModel(String entityName, String pageId, Map<Class<?>, Object> services) {
		this();
		this.entityName = entityName;
		this.pageId = pageId;
		// The caller's map is stored as given, not copied, so it must be mutable and the caller
		// sees the proxy and container put into it.
		this.services = services;
		this.services.put(ModelEventProxy.class, modelEventProxy);
		this.services.put(PropChangedContainer.class, propChangedContainer);
	}

	/**
	 * 表单运行期用的标准构造函数，多带了个应用ID，用于权限转化
	 * 
	 * @param entityName
	 *            数据实体类名
	 * @param pageId
	 *            页面标识
	 * @param services
	 *            被添加到模型中的服务对象
	 * @param appId
	 *            应用ID
	 * @param permissionItem
	 *            权限项
	 */
	public AbstractFormDataModel(String entityName, String pageId, Map<Class<?>, Object> services, String appId,
			String permissionItem) {
		this();
		this.entityName = entityName;
		this.pageId = pageId;
		this.services = services;
		// Same as the three-argument constructor, but also keeps the application ID and replaces
		// the default permission item.
		this.appId = appId;
		this.permissionItem = permissionItem;
		this.services.put(ModelEventProxy.class, modelEventProxy);
		this.services.put(PropChangedContainer.class, propChangedContainer);
	}

	/**
	 * 添加服务对象到模型中。
	 * 
	 * {@link kd.bos.entity.datamodel.events.ModelEventProxy}是使用模型事件的基础，替换时会重建属性变更容器。
	 * 
	 * @param clazz
	 *            服务对象的类型
	 * @param service
	 *            服务对象本身
	 * @see kd.bos.entity.datamodel.events.ModelEventProxy
	 */
	public void addService(Class<?> clazz, Object service) {
		// Any type simply maps to the given object, but replacing ModelEventProxy also builds a
		// new default container on the new proxy and re-registers it, so the old container is
		// dropped from both the field and the map.
		services.put(clazz, service);
		if (clazz.equals(ModelEventProxy.class)) {
			modelEventProxy = (ModelEventProxy) service;
			// 缺省的PropertyChangedEventHanlder.
			propChangedContainer = new DefaultPropChangedContainer(this, modelEventProxy);
			services.put(PropChangedContainer.class, propChangedContainer);
		}
	}
	
	/**
	 * 获取模型中的服务对象。必须添加到模型中的服务才可以被取出。
	 * 
	 * @param clazz
	 *            服务对象的类型
	 * @see #addService(Class, Object)
	 */
	@SuppressWarnings("unchecked")
	public <T> T getService(Class<?> clazz) {
		// Returns null for a type never added; the unchecked cast means a mismatched T fails only
		// where the caller assigns the result.
		return (T) services.get(clazz);
	}

	/**
	 * 获取属性值更新管理器
	 * 
	 * @return 属性更新管理器
	 * @see kd.bos.entity.datamodel.SetValueCallManager
	 * @see kd.bos.entity.datamodel.SetValueCallInfo
	 */
	public SetValueCallManager<SetValueCallInfo> getCallManager() {
		return callManager;
	}

	
	public MainEntityType getMainEntityType() {
		// Resolved once: a name equal to MainEntityType.Empty's gives that empty type, any other
		// name goes to the metadata cache, then listeners may swap in another type through
		// GetEntityTypeEventArgs before it is kept.
		if (mainEntityType == null) {
			if (MainEntityType.Empty.getName().equals(entityName))
				mainEntityType = MainEntityType.Empty;
			else {
				mainEntityType = EntityMetadataCache.getDataEntityType(entityName);
			}
			GetEntityTypeEventArgs e = new GetEntityTypeEventArgs(mainEntityType);
			modelEventProxy.fireGetEntityType(e);
			if (e.getNewEntityType() != null) {
				mainEntityType = e.getNewEntityType();
			}
		}
		return mainEntityType;
	}

	/**
	 * 结束模型加载时的处理
	 */
	@KSMethod
	public void endInit() {
		// Must be paired with an earlier beginInit; see initCounter.
		initCounter.getAndDecrement();
	}

	/**
	 * 开始模型加载时的处理
	 */
	@KSMethod
	public void beginInit() {
		initCounter.getAndIncrement();
	}

	/**
	 * 当前是否正在Init变更标识
	 */
	@KSMethod
	public boolean isInitialized() {
		// True while at least one beginInit is still open, for example 1 after beginInit,
		// beginInit, endInit.
		return initCounter.get() > 0;
	}

	/**
	 * 获取单据的实体对象实例。
	 * 
	 * @return 实体对象实例
	 */
	@KSMethod
	public DynamicObject getDataEntity() {
		// Does not force entries to load, so the cache repository is never swapped out here.
		return getDataEntity(false);
	}
	
	/**
	 * 获取时间服务
	 * @return 时间服务
	 */
	public ITimeService getTimeService(){
		// Looked up from services on first use; if no ITimeService was registered the result is
		// null and the lookup runs again on each call.
		if(timeService==null){
			timeService = getService(ITimeService.class);
		}
		return timeService;
	}

	/**
	 * 获取单据的实体对象实例。需要包含分录且数据来自缓存时，会加载全部数据并改用本地数据仓库。
	 * 
	 * @param includeEntry
	 *            是否需要包含分录行
	 * @return 实体对象实例
	 */
	@KSMethod
	public DynamicObject getDataEntity(boolean includeEntry) {
		// A cache-backed model is fully loaded once and then wrapped in a local repository that
		// keeps the cache repository; later calls no longer see a cache repository and fall
		// through to the root entity.
		if (includeEntry && getRepository() instanceof DataModelCacheRepository) {
			DataModelCacheRepository cacheRepository = (DataModelCacheRepository) getRepository();
			dataEntity = cacheRepository.getAll();
			repository = new DataModelLocalRepository(this, dataEntity, cacheRepository, true);
			return dataEntity;
		}
		return getRepository().getRootEntity();
	}
	
	

	public boolean isDataLoaded() {
		return getRepository().isExistDataEntity();
	}

	/**
	 * 页面标识，也就是表单窗体的唯一标识。 在同一个窗体加载多次的情况下，页面标识用于区分不同的页面加载。
	 * 
	 * @return 页面加载标识
	 */
	@KSMethod
	public String getPageId() {
		return this.pageId;
	}

	/**
	 * 数据是否已更改。
	 * 
	 * @return true表示数据更新，false表示数据没有更改过
	 */
	@KSMethod
	public boolean getDataChanged() {
		// When getDataEntityType returns MainEntityType.Empty, the model never reports changes,
		// whatever the dirty manager holds.
		if (getDataEntityType() == MainEntityType.Empty)
			return false;
		return dirtyManager.isBizChanged();
	}

	/**
	 * 数据是否被更改过。该方法可以给插件或者单据控件调用，用于应用层扩展控制数据是否被更改过。
	 * 
	 * @param value
	 *            值本身
	 */
	@KSMethod
	public void setDataChanged(boolean value) {
		try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "setDataChanged")) {
			if (span.isRealtime()) {
				span.addTag(TRACE_TAG_VALUE, String.valueOf(value));
			}
			dirtyManager.setBizChanged(value);
			// Setting true only raises the flag; setting false also resets the removed-items flag
			// on the root entity's state.
			if (value)
				return;
			getDataEntity().getDataEntityState().setRemovedItems(false);
		}
	}

	/**
	 * 获取数据改变的完整词汇说明。
	 * 
	 * @return 变化描述说明
	 */
	public String getChangeDesc() {
		return dirtyManager.getChangeDesc();
	}

	/**
	 * 创建新的数据对象并填充缺省值。 该方法可以被KS使用。
	 * 
	 * @return 创建的数据实体对象
	 */
	@KSMethod
	public Object createNewData() {
		// The cast picks the Object overload; a bare null would bind to the more specific Supplier
		// overload.
		return createNewData((Object) null);
	}
	
	/***********************************************************/
	/*                                                         */
	/*                     模型上下文变量                      */
	/*                                                         */
	/***********************************************************/
	@Override
	@KSMethod
	@SuppressWarnings("unchecked")
	public <T> T getContextVariable(String name) {
		// Returns null for a name never put; the unchecked cast means a wrong T fails at the
		// caller.
		return (T) contextVariable.get(name);
	}
	
	@KSMethod
	public void putContextVariable(String name, Object value) {
		try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "putContextVariable")) {
			if (span.isRealtime()) {
				span.addTag(TRACE_TAG_NAME, name);
				span.addTag(TRACE_TAG_VALUE, String.valueOf(value));
			}
			contextVariable.put(name, value);
		}
	}
	
	@KSMethod
	public void removeContextVariable(String name) {
		try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "removeContextVariable")) {
			if (span.isRealtime()) {
				span.addTag(TRACE_TAG_NAME, name);
			}
			contextVariable.remove(name);
		}
	}
	
	@KSMethod
	public Object createNewData(Object newObject, Supplier<OperationResult> initializer) {
		
		// Creates or takes the root object, runs the optional initializer, fires the after-create
		// event when allowed, and ends with the data marked unchanged.
		try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "createNewData", EntityTraceHint.getHintLinkAPM())){
			if(span.isRealtime()) {
				span.addTag("newObject", newObject == null ? TRACE_NULL_VALUE : "object");
				span.addTag("initializer", initializer == null ? TRACE_NULL_VALUE : "initializer");
			}
			boolean fireAfterCreateNewDataEvent = true;
			Object fireAfterCreate = getContextVariable("fireAfterCreateNewData");
			// Only an explicit Boolean.FALSE turns the event off; a missing or other value leaves
			// it on.
			if (Boolean.FALSE.equals(fireAfterCreate)) {
				fireAfterCreateNewDataEvent = false;
			}
			// A supplied object is used as is, with no default values and no create-new-data
			// event; a TRUE "MODEL_INIT_BY_WEBAPI" variable also suppresses the after-create
			// event.
			if (newObject != null) {
				dataEntity = (DynamicObject) newObject;
				repository = new DataModelLocalRepository(this, dataEntity);
				Object isFromWebApi = getContextVariable("MODEL_INIT_BY_WEBAPI");
				if (Boolean.TRUE.equals(isFromWebApi)) {
					fireAfterCreateNewDataEvent = false;
				}
			} else {
				// Rules and the after-create event start enabled; create-new-data handlers may
				// clear either flag or supply their own entity.
				BizDataEventArgs e = new BizDataEventArgs();
				e.setIsExecuteRule(true);
				e.setFireAfterCreateNewData(true);
				entryStates = new HashMap<String, Object>();
				modelEventProxy.fireCreateNewData(e);
				// A handler-supplied entity is used without default values; otherwise a bare
				// instance is filled with defaults and the dirty state is cleared, so defaults do
				// not count as user changes.
				if (e.getDataEntity() != null) {
					dataEntity = (DynamicObject) e.getDataEntity();
					repository = new DataModelLocalRepository(this, dataEntity);
				} else {
					dataEntity = newDataEntity();
					// The repository is replaced before defaults are applied, because
					// getRepository keeps any existing repository and would still point at the
					// previous data.
					repository = new DataModelLocalRepository(this, dataEntity);
					createDefaultEntity();
					dirtyManager.clearDirty();
				}
				// Fires only if both the context variable and the event handlers allow it.
				fireAfterCreateNewDataEvent = fireAfterCreateNewDataEvent && e.isFireAfterCreateNewData();
			}
			// Runs after the new data and repository are in place and before the after-create
			// event; on failure it throws KDBizException with the result's message, or a localized
			// generic one when that is blank, and skips the final setDataChanged(false).
			if (initializer != null) {
				OperationResult initializerResult = initializer.get();
				if (!initializerResult.isSuccess()) {
					if (StringUtils.isNotBlank(initializerResult.getMessage())) {
						throw new KDBizException(initializerResult.getMessage());
					} else {
						throw new KDBizException(ResManager.loadKDString("调用初始化失败！", "AbstractFormDataModel_0",
								BOS_ENTITY_CORE));
					}
				}
			}
			if (fireAfterCreateNewDataEvent) {
				modelEventProxy.fireAfterCreateNewData(new EventObject(this));
			}
			// Final reset so that anything set by handlers or the initializer does not mark the
			// new data as changed.
			setDataChanged(false);
			return dataEntity;
		}
	}
	
	/**
	 * 创建新的数据对象，可自带初始化方法
	 * @param initializer 初始化方法，失败时抛出异常
	 * @return 创建的数据实体对象
	 */
	@KSMethod
	public Object createNewData(Supplier<OperationResult> initializer) {
		return createNewData(null, initializer);
	}

	/**
	 * 加载已存在的数据对象，或者直接设置新数据
	 * @param newObject 新数据
	 * @return 数据实体对象
	 */
	@KSMethod
	public Object createNewData(Object newObject) {
		return createNewData(newObject, null);
	}
	
	
	/**
	 * 根据数据实体类的类型，创建一个新的实例。该实例还没有缺省值。
	 * 
	 * @return 数据实体对象
	 */

	protected DynamicObject newDataEntity() {
		// Returns an instance with no default values applied.
		return (DynamicObject) getDataEntityType().createInstance();
	}

	/**
	 * 创建默认的数据实体对象的值。
	 * 
	 * @return 填充了缺省值的数据实体对象
	 */
	protected DynamicObject createDefaultEntity() {
		try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "createDefaultEntity", EntityTraceHint.getHintLinkAPM());){
			
			MainEntityType entityType = getDataEntityType();
			// The main organization field, then the bill type field, get their defaults first,
			// with row index -1; system fields are skipped.
			String mainOrgField = (getDataEntityType()).getMainOrg();
			if (StringUtils.isNotBlank(mainOrgField)) {
				IDataEntityProperty propertyMainOrg = entityType.getProperty(mainOrgField);
				if ((propertyMainOrg instanceof IFieldHandle) && (!((IFieldHandle) propertyMainOrg).isSysField()))
					((IFieldHandle) propertyMainOrg).applyDefaultValue(this, dataEntity, -1);
			}
			String billTypeField = "";
			// Only bill entity types have a bill type field; for others the name stays blank and
			// the skip check below never matches.
			if (entityType instanceof BillEntityType) {
				billTypeField = ((BillEntityType) entityType).getBillType();
				if (StringUtils.isNotBlank(billTypeField)) {
					IDataEntityProperty propertyBillType = entityType.getProperty(billTypeField);
					if ((propertyBillType instanceof IFieldHandle) && (!((IFieldHandle) propertyBillType).isSysField()))
						((IFieldHandle) propertyBillType).applyDefaultValue(this, dataEntity, -1);
				}
			}
			DataEntityPropertyCollection propertyCollection = entityType.getProperties();
			List<PropertySeqItem> items = new ArrayList<PropertySeqItem>(propertyCollection.size());
			for (IDataEntityProperty property : propertyCollection) {
				// Properties without IFieldSeq take the SimpleProp sequence; the list is then
				// ordered by PropertySeqItemSort before defaults are applied.
				int seq = FieldPropSeq.SimpleProp.getValue();
				if ((property instanceof IFieldSeq)) {
					seq = ((IFieldSeq) property).getFieldSeq();
				}
				items.add(new PropertySeqItem(property, seq));
			}
			PropertySeqItemSort itemSort = new PropertySeqItemSort();
			items.sort(itemSort);
			// 主组织和单据类型已优先处理，其余字段按顺序填充缺省值
			for (PropertySeqItem propertityItem : items) {
				IDataEntityProperty property = propertityItem.getProperty();
				// Main organization and bill type were filled above; names match
				// case-insensitively.
				if ((StringUtils.isNotBlank(mainOrgField)) && (mainOrgField.equalsIgnoreCase(property.getName())))
					continue;
				if ((StringUtils.isNotBlank(billTypeField)) && (billTypeField.equalsIgnoreCase(property.getName())))
					continue;
				// Non-field properties and system fields get no default value.
				if ((!(property instanceof IFieldHandle)) || (((IFieldHandle) property).isSysField()))
					continue;
				((IFieldHandle) property).applyDefaultValue(this, dataEntity, -1);
			}
			// Each entry with a positive default row count gets that many rows in one call, for
			// example three rows from a single batchCreateNewEntryRow(name, 3).
			for (ICollectionProperty cp : entityType.getProperties().getCollectionProperties(false)) {
				if ((cp instanceof EntryProp)) {
					EntryProp entryProp = (EntryProp) cp;
					int rows = entryProp.getDefaultRows();
					if (rows > 0)
						batchCreateNewEntryRow(entryProp.getName(), rows);
				}
			}
		}
		return dataEntity;
	}
	

	/**
	 * Lazy choice: no root object means data lives in the cache repository, otherwise a local
	 * repository wraps the held object.
	 */
	protected IDataModelRepository getRepository() {
		if (repository == null) {
			if (dataEntity == null) {
				repository = new DataModelCacheRepository(this);
			} else {
				repository = new DataModelLocalRepository(this, dataEntity);
			}
		}
		return repository;
	}

	/**
	 * 获取单据体当前的行索引。
	 * 
	 * @param entryKey
	 *            单据体key
	 * @return 当前行索引，未设置时返回0；为负且单据体有行时返回0
	 */
	@KSMethod
	public int getEntryCurrentRowIndex(String entryKey) {
		Map<String, Object> state = getEntryState(entryKey);
		Object row = state.get("row");
		// A missing row state reads as 0, and a negative one becomes 0 when the entry has rows:
		// row -1 with 5 rows gives 0, while row -1 with no rows stays -1.
		int rowIndex = (row == null) ? 0 : ((Integer) row).intValue();
		if ((rowIndex < 0) && (getEntryRowCount(entryKey) > 0))
			rowIndex = 0;
		return rowIndex;
	}

	public boolean isEntryCurrentRowIndexSet(String entryKey) {
		Map<String, Object> state = getEntryState(entryKey);
		Object row = state.get("row");
		if ((row instanceof Number)) {
			// Unlike getEntryCurrentRowIndex, a missing or negative row is reported as not set
			// rather than defaulted to 0.
			return ((Number) row).intValue() >= 0;
		}
		return false;
	}

	/**
	 * 获取单据体当前的字段KEY。
	 * 
	 * @param entryKey
	 *            单据体key
	 * @return 单据体当前的字段KEY，如果不存在则返回空字符串
	 */
	@KSMethod
	public String getEntryCurrentFieldKey(String entryKey) {
		Map<String, Object> state = getEntryState(entryKey);
		Object fieldKey = state.get("fieldKey");
		// The stored value is cast to String; an absent key gives an empty string.
		return fieldKey == null ? "" : (String) fieldKey;
	}

	public DynamicObject getEntryCurrentRow(String entryKey) {
		// Uses the normalized index, so an empty entry with a negative stored row passes that
		// negative index on.
		int rowIndex = getEntryCurrentRowIndex(entryKey);
		return getEntryEntity(entryKey, rowIndex);
	}

	/**
	 * 获取单据的明细录入行数量。
	 * 
	 * @param entryKey
	 *            单据体key
	 * @return 单据的明细录入行数量。
	 */
	@KSMethod
	public int getEntryRowCount(String entryKey) {
		return getRepository().getEntryRowCount(entryKey);
	}

	@KSMethod
	public int createNewEntryRow(String entryKey,DynamicObject entityTemplate) {
		// Creates one row from the template and returns its index, or -1 when none is created.
		int[] arrayRow = this.batchCreateNewEntryRow(entryKey, entityTemplate, 1);
		if (arrayRow.length == 0)
			return -1;
		return arrayRow[0];
	}
	
	/**
	 * 对单据体执行“创建新行”的操作。
	 * 
	 * @param entrykey
	 *            要添加行的单据体的key
	 * @return 返回创建的新行的索引值，未创建时返回-1
	 */
	@KSMethod
	public int createNewEntryRow(String entrykey) {
		int[] arrayRow = batchCreateNewEntryRow(entrykey, 1);
        // An empty result, which occurs when createEntryRows returns null, becomes -1.
        if (arrayRow.length == 0)
            return -1;
        return arrayRow[0];
	}

	/**
	 * 为指定的单据体批量创建新的录入行。
	 * 
	 * @param entryKey
	 *            要添加行的单据体的key
	 * @param rowCount
	 *            初始化行的数量
	 * @return 返回创建的新行的索引数组
	 */
	@KSMethod
	public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
		// No template; a blank row of the entry's item type is used.
		return batchCreateNewEntryRow(entryKey, null, rowCount);
	}
	
	/**
	 * 为指定的单据体批量创建新的录入行。
	 * 
	 * @param entryKey
	 *            要添加行的单据体的key
	 * @param entityTemplate
	 *            生成新行所需的模板，没有传null
	 * @param rowCount
	 *            初始化行的数量
	 * @return 返回创建的新行的索引数组
	 */
	@KSMethod
	public int[] batchCreateNewEntryRow(String entryKey,DynamicObject entityTemplate, int rowCount) {
		try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "batchCreateNewEntryRow")) {
			// Entry key and row count are always tagged; the template is tagged only on realtime
			// spans.
			span.addTag(TRACE_TAG_ENTRYKEY, entryKey);
			span.addTag(TRACE_TAG_ROWCOUNT, String.valueOf(rowCount));
			if (span.isRealtime()) {
				span.addLocaleTag("template", entityTemplate);
			}
			// Zero or negative counts, a blank key and a key with no property all throw
			// IllegalArgumentException before any model state changes.
			if (rowCount <= 0) {
				IllegalArgumentException e = new IllegalArgumentException(ResManager.loadKDString("不能创建0行。", "AbstractFormDataModel_1", BOS_ENTITY_CORE));
				span.error(e);
				throw e;
			}
			if (StringUtils.isBlank(entryKey)) {
				IllegalArgumentException e = new IllegalArgumentException(ResManager.loadKDString(getBlankEntryKeyMessage(), ABSTRACT_FORM_DATA_MODEL_2, BOS_ENTITY_CORE));
				span.throwException(e);
				throw e;
			}
			EntryProp prop = (EntryProp) getProperty(entryKey);
			if (prop == null) {
				IllegalArgumentException e = new IllegalArgumentException(ResManager.loadKDString(getNotEntryMessage(), ABSTRACT_FORM_DATA_MODEL_3, BOS_ENTITY_CORE));
				span.addLocaleTag(TRACE_TAG_MAINTYPE, getMainEntityType());
				span.addLocaleTag(TRACE_TAG_ENTRYPROP, null);
				span.throwException(e);
				throw e;
			}
			cacheIsDirty = true;
			DynamicObject temp = entityTemplate;
			// Without a template, a new empty object of the entry's collection item type serves as
			// the template.
			if(temp == null) {
				EntryProp p = (EntryProp)getProperty(entryKey);
				temp = new DynamicObject(p.getDynamicCollectionItemPropertyType());
			}
			DynamicObject[] entryRows = createEntryRows(entryKey, temp, rowCount);
			if (entryRows == null) {
				return new int[0];
			}
			// Outside initialization one after-add-row event covers all new rows, with row index
			// -1; the rows' dirty state is then cleared so values set by handlers do not mark them
			// changed.
			if (!isInitialized() && entryRows.length > 0) {
				modelEventProxy.fireAfterAddRow(new AfterAddRowEventArgs(prop, toRowDataEntity(entryRows), -1));
				for (DynamicObject entryRow : entryRows) {
					dirtyManager.clearDirty(entryRow);
				}
			}
			// Returns the row indexes of the created rows.
			return getRowIndexs(entryRows);
		}
	}

    /*
     * Appends entry rows in batches from tabular values, and copies a source bill's fields and entry
     * rows into a current data object. batchCreateNewEntryRow checks the entry key and then calls
     * createEntryRows. That path uses createEntryEntity to register the rows with the repository and
     * to set up system fields and defaults by row position, then uses createDefaultSubEntity to seed
     * sub-entry rows under each new row. Only after that are the supplied values written. Copying is
     * done by copyEntityData for each entity level: it filters fields with fieldCanCopy, copies them
     * with copyFieldValue and recurses into entries through copyEntryRows. Tree entries get a second
     * pass that keeps the ancestors of rows that have data. Both paths share cacheIsDirty and the
     * entry current-row index, which must point at the target row before field values are written.
     */

    /**
     * Appends one entry row for each row in values and returns the new rows' indexes. A blank key,
     * or a key with no property, fails with IllegalArgumentException, which is recorded on the
     * trace span before it is thrown. A null or empty values gives an empty array and fires no
     * event. Before initialization, the after-add-row event is fired here and the rows' dirty
     * state is cleared afterwards, so rows added during setup start out clean.
     */
    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {

        EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "batchCreateNewEntryRow");
        // try-with-resources closes the span on every exit, including both thrown exceptions.
        try (EntityTraceSpan ignored = span) {
            span.addTag("entrykey", entryKey);
            // In realtime mode only the presence of values is tagged, never its content.
            if (span.isRealtime()) {
                span.addTag("value", values == null ? "null" : "TableValueSetter");
            }
            if (StringUtils.isBlank(entryKey)) {
                IllegalArgumentException e = new IllegalArgumentException(
                        ResManager.loadKDString(getBlankEntryKeyMessage(), ABSTRACT_FORM_DATA_MODEL_2, BOS_ENTITY_CORE));
                span.throwException(e);
                throw e;
            }
            EntryProp prop = (EntryProp) this.getProperty(entryKey);
            if (prop == null) {
                // 必须是一个存在的分录属性
                IllegalArgumentException e = new IllegalArgumentException(
                        ResManager.loadKDString(getNotEntryMessage(), ABSTRACT_FORM_DATA_MODEL_3, BOS_ENTITY_CORE));
                span.addLocaleTag("mainEntityType", this.getMainEntityType());
                span.addLocaleTag("entryProp", null);
                span.throwException(e);
                throw e;
            }
            // Set before any rows are built, so it is set even when values turns out to be empty.
            cacheIsDirty = true;
            DynamicObject[] entryRows = createEntryRows(entryKey, values);
            if (!this.isInitialized() && entryRows.length > 0) {
                modelEventProxy.fireAfterAddRow(new AfterAddRowEventArgs(prop,
                        this.toRowDataEntity(entryRows)));
                for (DynamicObject entryRow : entryRows) {
                    dirtyManager.clearDirty(entryRow);
                }
            }
            // Indexes come from the created rows themselves, which follow the entry's existing
            // rows.
            return this.getRowIndexs(entryRows);
       }
    }

    /**
     * Adds each sub-entry's default row count under every new row. Sub-entry rows attach to the
     * entry's current row, so the index is moved to each row and restored at the end. Because seq
     * is 1-based, rows with seq 4 and 5 set the index to 3 and then 4.
     */
    private void createDefaultSubEntity(String entryKey, DynamicObject[] entryRows) {
        if (entryRows == null || entryRows.length <= 0) {
            return;
        }
        int oldIndex = this.getEntryCurrentRowIndex(entryKey);
        // Every row here has the same item type, so the first row's type describes them all.
        DynamicObjectType dt = entryRows[0].getDynamicObjectType();
        DynamicProperty dp = dt.getProperty(SEQ_FIELD_NAME);
        List<ICollectionProperty> subEntryProps = dt.getProperties().getCollectionProperties(false);
        for (ICollectionProperty collProp : subEntryProps) {
            if (collProp instanceof SubEntryProp) {
                SubEntryProp subProp = (SubEntryProp)collProp;
                for (int i = 0; i < entryRows.length; i++) {
                    this.setEntryCurrentRowIndex(entryKey, (int)dp.getValue(entryRows[i]) - 1);
                    DynamicObject temp = new DynamicObject(subProp.getDynamicCollectionItemPropertyType());
                    // startZero is true, so the sub-entry's system fields are numbered from 0
                    // instead of from an existing row count.
                    createEntryEntity(subProp.getName(), temp, subProp.getDefaultRows(), true);
                }
            }
        }
        this.setEntryCurrentRowIndex(entryKey, oldIndex);
    }

    /**
     * Creates values.getCount() rows and writes column value i into row i for every field. Complex
     * properties are written under their "_id" key, so only the referenced id is stored.
     * fillReferenceData then loads the referenced objects for all rows in one call.
     */
    private DynamicObject[] createEntryRows(String entryKey, TableValueSetter values) {

        if (values == null || values.getCount() == 0) {
            return new DynamicObject[0];
        }
        EntryProp prop = (EntryProp) this.getMainEntityType().findProperty(entryKey);
        DynamicObjectType dt = prop.getDynamicCollectionItemPropertyType();

        // Collects the names of complex (reference) properties, which decide whether a field is
        // written by id.
        Set<String> allBaseFields = new HashSet<String>(16);
        List<IComplexProperty> props = dt.getProperties().getComplexProperties(false);
        for (IComplexProperty p : props) {
            allBaseFields.add(p.getName());
        }

        DynamicObject[] dataEntities = createEntryEntity(entryKey, new DynamicObject(dt), values.getCount());

        // Sub-entry defaults are created before the supplied values are written, so values for the
        // row's own fields overwrite the row defaults.
        createDefaultSubEntity(entryKey, dataEntities);

        // 构造行
        for (int i = 0; i < dataEntities.length; i++) {
            for (String fld : values.getFields()) {
                DynamicObject entity = dataEntities[i];
                // A complex field named material with value 1001 is stored as material_id = 1001.
                if (allBaseFields.contains(fld)) {
                    entity.set(fld + "_id", values.get(fld, i));
                } else {
                    entity.set(fld, values.get(fld, i));
                }
            }
        }
        if (dataEntities.length > 0) {
            this.fillReferenceData(dataEntities, dt);
        }
        return dataEntities;
    }

    /**
     * Same row and sub-entry creation as above, but from a caller's template; no field values are
     * written and no references are loaded.
     */
    private DynamicObject[] createEntryRows(String entryKey, DynamicObject entityTemplate, int rowCount) {
        DynamicObject[] dataEntities = createEntryEntity(entryKey, entityTemplate, rowCount);
        createDefaultSubEntity(entryKey, dataEntities);
        return dataEntities;
    }

    private DynamicObject[] createEntryEntity(String entryKey, DynamicObject entityTemplate, int rowCount) {
        return createEntryEntity(entryKey, entityTemplate, rowCount, false);
    }

    /**
     * Builds rowCount rows. The template becomes the first row, and the rest are clones of it
     * taken after its defaults were applied, so every row carries those defaults. Positions
     * continue after the entry's current count unless startZero is set. For example, an entry with
     * 3 rows and rowCount 2 uses positions 3 and 4: the template is result index 0 and the clone
     * is result index 1.
     */
    private DynamicObject[] createEntryEntity(String entryKey, DynamicObject entityTemplate, int rowCount, boolean startZero) {
        if (rowCount <= 0) {
            return new DynamicObject[0];
        }

        // check行数限制
        checkEntryRowsExceedLimit(entryKey, rowCount);

        DynamicObject[] dataEntities = new DynamicObject[rowCount];
        int start = 0;
        if (!startZero) {
            start = this.getEntryRowCount(entryKey);
        }
        DynamicObject first = entityTemplate;
        // 大于20w行时只记录一次警告日志
        if (!entryRowExceedLogFlag && ((start + rowCount) > 200000)) {
            entryRowExceedLogFlag = true;
            log.warn("FormDataModel.createEntryEntity row>20w. entryKey:{}.{} start:{} rowCount:{}",
                    this.getMainEntityType().getName(), entryKey, start, rowCount);
        }
        // 初始化分录的系统字段
        this.initEntrySysFields(entryKey, first, start);

        // The first row is registered alone before setDefaultValue runs on it; the clones are
        // registered together after the loop.
        this.getRepository().addNewRows(entryKey, new DynamicObject[] { first });
        this.setDefaultValue(first, start);
        dataEntities[0] = first;
        cacheIsDirty = true;
        for (int i = start + 1; i < (start + rowCount); i++) {
            // Each clone copies the first row's values, then gets its own system fields for
            // position i.
            DynamicObject newObj = (DynamicObject) OrmUtils.clone(first, false, true);
            // 初始化分录的系统字段
            this.initEntrySysFields(entryKey, newObj, i);
            dataEntities[i - start] = newObj;
        }

        // Skips index 0, which is already registered, so no row is added twice.
        DynamicObject[] cacheItmes = (DynamicObject[]) ArrayUtils.subarray(dataEntities, 1, dataEntities.length);
        if (cacheItmes.length > 0) {
            this.getRepository().addNewRows(entryKey, cacheItmes);
        }
        return dataEntities;
    }


    /**
     * 拷贝原单据的字段数据
     * 
     * @param entity
     * @param srcObj
     * @param currObj
     */
    protected void copyEntityData(EntityType entity, DynamicObject srcObj, DynamicObject currObj, int rowIndex,
            boolean isCopyLinkEntry) {
        // Calls the full overload with isCopyEmptyRow false and ignores its result.
        copyEntityData(entity, srcObj, currObj, rowIndex, isCopyLinkEntry, false);
    }
    
    /**
     * 拷贝原单据的字段数据 返回是否有可复制的字段
     * 
     * @param entity
     * @param srcObj
     * @param currObj
     * @return true:有可复制的字段; false：无可复制的字段
     */
    protected boolean copyEntityData(EntityType entity, DynamicObject srcObj, DynamicObject currObj, int rowIndex,
            boolean isCopyLinkEntry, boolean isCopyEmptyRow) {
        boolean isCanCopySonEntityRow = false;
        boolean isCanCopyCurrentEntityRow = false;
        String pkFieldName = entity.getPrimaryKey().getName();
        // Fields are copied in the order specifyFieldSorting returns, which matters because each
        // copy goes through setValue on the model.
        Map<String, IDataEntityProperty> allFields = specifyFieldSorting(entity.getFields());
        List<IDataEntityProperty> itemProps = new ArrayList<>();
        //循环拷贝字段
        for (IDataEntityProperty property : allFields.values()) {
            // Fields that fail fieldCanCopy are not left empty; field handles apply their default
            // value at rowIndex instead.
            if (this.fieldCanCopy(pkFieldName, property, srcObj)) {
                // Item-class and flex fields are held back and copied only after every other field
                // of this entity.
                if (property instanceof ItemClassProp || property instanceof FlexProp) {
                    itemProps.add(property);
                } else {
                    if(copyFieldValue(property, srcObj, currObj, rowIndex)) {
                        isCanCopyCurrentEntityRow = true;
                    }
                }
            } else {
                if (property instanceof IFieldHandle) {
                    ((IFieldHandle)property).applyDefaultValue(this,	 currObj, rowIndex);
                }
            }
        }
        //处理辅助资料
        for (IDataEntityProperty itemproperty: itemProps) {
            if(copyFieldValue(itemproperty, srcObj, currObj, rowIndex)) {
                isCanCopyCurrentEntityRow = true;
            }
        }
        // 处理分录, 下级单据不能拷贝关联分录
        for (IDataEntityProperty property : entity.getProperties()) {
            // Link entries are copied only when isCopyLinkEntry is set; every other entry property
            // is always copied.
            if (property instanceof EntryProp && (!(property instanceof LinkEntryProp) || isCopyLinkEntry)) {
                if (copyEntryRows((EntryProp) property, srcObj, currObj, isCopyLinkEntry, isCopyEmptyRow)) {
                    isCanCopySonEntityRow = true;
                }
            }
        }
        
        // Entry levels recurse through this method too, so endCopy runs only once, for the main
        // entity.
        if (entity instanceof MainEntityType) {
            endCopy();
        }
        // With isCopyEmptyRow set this is always true, so rows without data are kept.
        return isCanCopyCurrentEntityRow || isCanCopySonEntityRow || isCopyEmptyRow;
    }

    /**
     * 复制单据分录数据
     * @param entryProp   分录属性
     * @param srcObj 源头数据
     * @param currObj 当前数据
     * @return 是否可以复制 针对普通分录
     */
    private boolean copyEntryRows(EntryProp entryProp, DynamicObject srcObj, DynamicObject currObj, boolean isCopyLinkEntry, boolean isCopyEmptyRow) {
        // Rebuilds the target entry from the source. The target collection is cleared, and for
        // each source row a new row is appended with seq row+1. The entry's current index is set
        // to that row, and copyEntityData fills it recursively. In a plain entry, a row with
        // nothing to copy is removed again and its position is reused, because row only advances
        // for rows that are kept. For example, source rows A, B, C with B empty give target A at
        // seq 1 and C at seq 2. For a tree entry that is not copying empty rows, every row stays
        // for now and the return value stays false.
        boolean isCanCopyEntityRows = false;
        DynamicObjectCollection srcEntryRows = (DynamicObjectCollection) entryProp.getValueFast(srcObj);
        DynamicObjectCollection currentEntryRows = (DynamicObjectCollection) entryProp.getValueFast(currObj);

        Map<Object, Object[]> canCopySrcRows = new HashMap<>();
        Map<Integer, DynamicObject[]> srcToCurrRows = new HashMap<>();
        // 清空被复制单据的分录行数据
        currentEntryRows.clear();
        int row = 0;
        for (DynamicObject srcEntryRow : srcEntryRows) {
            DynamicObject currentEntryRow = new DynamicObject((EntityType) entryProp.getItemType());
            IDataEntityProperty dpSeq = currentEntryRow.getDynamicObjectType().getProperty(SEQ_FIELD_NAME);
            dpSeq.setValueFast(currentEntryRow, row + 1);
            currentEntryRows.add(currentEntryRow);
            
            this.setEntryCurrentRowIndex(entryProp.getName(), row);
            boolean isCanCopyCurrentEntityRow = copyEntityData((EntityType)entryProp.getItemType(), srcEntryRow,
                    currentEntryRow, row, isCopyLinkEntry, isCopyEmptyRow);
            //树形分录记录每行是否可复制，稍后统一处理
            if (entryProp instanceof ITreeEntryProp && !isCopyEmptyRow) {
                IDataEntityType treeEntryType = entryProp.getItemType();
                IDataEntityProperty pkProperty = treeEntryType.getPrimaryKey();
                Object[] canCopySrcRowResult = new Object[] {srcEntryRow, isCanCopyCurrentEntityRow};
                // Records each tree row under its primary key, together with its copy result, for
                // the later pass that decides which rows to keep.
                canCopySrcRows.put(pkProperty.getValueFast(srcEntryRow), canCopySrcRowResult);
            } else {
            	//普通分录若不可复制，则删除新建的行
                if (!isCanCopyCurrentEntityRow) {
                	currentEntryRows.remove(currentEntryRow);
                    continue;
                }
                if(!isCanCopyEntityRows) {
                    isCanCopyEntityRows = true;
                }
                
            }

            // Marks as business-changed exactly the properties the copy made dirty on this row.
            currentEntryRow.getDataEntityState().setBizChangeFlags(currentEntryRow.getDataEntityState().getDirtyFlags());

            DynamicObject[] srcCurrRow = new DynamicObject[] {srcEntryRow, currentEntryRow};
            // Pairs source and target rows by target position. Tree rows are never skipped in this
            // loop, so for trees this index also equals the source position.
            srcToCurrRows.put(row, srcCurrRow);
            row++;
        }

        // Tree entries first drop rows that have no data and no data below them, then
        // copyTreeEntryRowsRelate receives the remaining source/target pairs.
        if (entryProp instanceof ITreeEntryProp) {
            // 如果不是拷贝空行，则会取有效数据的父级行
            if(!isCopyEmptyRow) {
                treeEntryEmptyRowsHandle(entryProp, srcEntryRows, currentEntryRows, canCopySrcRows, srcToCurrRows);
            }
            // 处理树形分录有效行的关联关系
            copyTreeEntryRowsRelate(entryProp, srcToCurrRows);
        }
        return isCanCopyEntityRows;
    }
    
    /**
     * 适用于树形分录 复制数据时处理空行的方法
     * @param entryProp 分录属性
     * @param srcEntryRows 源头的分录行
     * @param currentEntryRows 复制的分录行
     * @param canCopySrcRows 备选行
     * @param srcToCurrRows 备选行
     */
    private void treeEntryEmptyRowsHandle(EntryProp entryProp,  DynamicObjectCollection srcEntryRows,  DynamicObjectCollection currentEntryRows,
                                          Map<Object, Object[]> canCopySrcRows,Map<Integer, DynamicObject[]> srcToCurrRows) {
        // Keeps a tree row when it, or one of its descendants, had copyable data: resultMap
        // collects the keys of copyable rows and their ancestors. Rows whose key is missing are
        // removed from both the target collection and srcToCurrRows. The rows that remain are
        // renumbered 1..n in source order. For example, an empty parent P with a copyable child C
        // keeps both rows, while an empty leaf L is removed.
        Map<Object, Boolean> resultMap = new HashMap<>();
        IDataEntityType treeEntryType = entryProp.getItemType();
        IDataEntityProperty pkProperty = treeEntryType.getPrimaryKey();
        for (DynamicObject srcEntryRow : srcEntryRows) {
            this.getTreeEntryCanCopyEntityRow(resultMap, canCopySrcRows, treeEntryType, srcEntryRow);
        }
        // When every source row is in resultMap, nothing is removed and the existing seq values
        // stay.
        if(resultMap != null && srcEntryRows != null && srcEntryRows.size()!= resultMap.size()) {
            int row = 0;
            for(int i = 0; i<srcEntryRows.size(); i ++) {
                DynamicObject srcEntryRow = srcEntryRows.get(i);
                Object pkId = pkProperty.getValueFast(srcEntryRow);
                // Indexing by i relies on srcToCurrRows having an entry for every source position,
                // which copyEntryRows guarantees for trees.
                DynamicObject currentEntryRow = srcToCurrRows.get(i)[1];
                if(!resultMap.containsKey(pkId)) {
                    srcToCurrRows.remove(i);
                    currentEntryRows.remove(currentEntryRow);
                } else {
                    IDataEntityProperty dpSeq = currentEntryRow.getDynamicObjectType().getProperty(SEQ_FIELD_NAME);
                    dpSeq.setValueFast(currentEntryRow, row + 1);
                    // After the loop, the current row index is left on the last kept row.
                    this.setEntryCurrentRowIndex(entryProp.getName(), row);
                    row ++;
                }
            }
        }
    }

    /**
     * 递归调用，如果自己为true，则需要至树顶的所有父级为设置为true
     * @param resultMap
     * @param canCopySrcRowsFlag
     * @param treeEntryType
     * @param srcEntryRow
     */
    private void getTreeEntryCanCopyEntityRow(Map<Object, Boolean> resultMap, Map<Object, Object[]> canCopySrcRowsFlag,
                                               IDataEntityType treeEntryType, DynamicObject srcEntryRow) {
        // Every source row of the tree has a recorded result, because copyEntryRows records all of
        // them when empty rows are not copied. Only copyable rows start the walk up to their
        // ancestors.
        IDataEntityProperty pkProperty = treeEntryType.getPrimaryKey();
        Object pkId = pkProperty.getValueFast(srcEntryRow);
        Object[] pkResult =  canCopySrcRowsFlag.get(pkId);
        if((boolean) pkResult[1]) {
            resultMap.putIfAbsent(pkId, true);
            getTreeEntryPRow(resultMap, canCopySrcRowsFlag, treeEntryType, srcEntryRow);
        }
    }

    /**
     * 递归地将父级行设置为可复制
     * @param resultMap
     * @param canCopySrcRowsFlag
     * @param treeEntryType
     * @param srcEntryRow
     */
    private void getTreeEntryPRow(Map<Object, Boolean> resultMap, Map<Object, Object[]> canCopySrcRowsFlag,
                                  IDataEntityType treeEntryType, DynamicObject srcEntryRow) {
        // Follows the parent id to the parent's recorded source row. The walk ends at a row whose
        // parent id matches no recorded row, such as a root.
        IDataEntityProperty pidProperty = ((ITreeEntryType) treeEntryType).getPidProperty();
        Object srcPid = pidProperty.getValueFast(srcEntryRow);
        DynamicObject pSrcRow = canCopySrcRowsFlag.get(srcPid) == null ? null : (DynamicObject) canCopySrcRowsFlag.get(srcPid)[0];
        if(pSrcRow != null) {
            boolean result = resultMap.get(pSrcRow) != null && resultMap.get(pSrcRow);
            if(!result) {
                // Marks the parent's key as kept and carries on from the parent row.
                resultMap.putIfAbsent(srcPid, true);
                getTreeEntryPRow(resultMap, canCopySrcRowsFlag, treeEntryType, pSrcRow);
            }
        }
    }

    /**
     * Excludes the primary key (matched by name, ignoring case), system fields, fields marked not
     * copyable, fields desensitized for the current language in the FORM scene, and fields that
     * fail checkCopyFieldData. copyEntityData gives excluded fields their default value instead.
     */
    private boolean fieldCanCopy(String pkFieldName ,IDataEntityProperty field, DynamicObject srcObj) {
        if (field.getName().equalsIgnoreCase(pkFieldName)) {
            return false;
        }
        if (field instanceof IFieldHandle) {
            if (((IFieldHandle)field).isSysField()) {
                return false;
            }
            if (!((IFieldHandle)field).isCopyable()) {
                return false;
            }
        }
        if (PrivacyCenterUtils.isDesensitizeField(field, Lang.get().toString(), "FORM", null)) {
            return false;
        }
        if (!checkCopyFieldData(field, srcObj)) {
            return false;
        }
        return true;
    }
    private static Random randomInstance() {

        try {
            return SecureRandom.getInstance("NativePRNGNonBlocking");
        } catch (NoSuchAlgorithmException e) {
            throw new KDException(e, new ErrorCode("NoSuchAlgorithmException", "bos-entity-core"), new Object[0]);
        }
    }

    /**
     * 复制字段的值
     * 
     * @param field
     *            当前字段
     * @param oldObj
     *            被拷贝数据行所在实体
     * @param newObj
     *            当前行所在实体
     */
    private boolean copyFieldValue(IDataEntityProperty field, DynamicObject oldObj, DynamicObject newObj, int rowIndex) {
        // Copies one field from oldObj into the model at rowIndex and reports whether the row
        // counts as having data. Multi-basedata and large-text fields return early with their own
        // rule. Other types reach the shared rule at the end: the row counts when the source value
        // is not a default value, unless the field is a modify-date field whose parent class is
        // exactly EntryType.
        boolean isCanCopyCurrentEntityRow = false;
        Object fieldValue = field.getValueFast(oldObj);
        Object newFieldValue = fieldValue;
        if (field instanceof MulBasedataProp) {
            MulBasedataProp mulBaseDataField = (MulBasedataProp) field;
            DynamicObjectCollection oldDynObjColl = (DynamicObjectCollection) mulBaseDataField.getValueFast(oldObj);
            DynamicObjectCollection newDynObjColl = (DynamicObjectCollection) mulBaseDataField.getValueFast(newObj);

            // The target collection is cleared only when the source has items; an empty source
            // leaves the target as it is.
            if (!oldDynObjColl.isEmpty()) {
                newDynObjColl.clear();
            }

            List<DynamicObject> copyAttFiledList = new ArrayList<>(10);
            boolean isAttachmentProp = field instanceof IAttachmentProp;
            // Attachment fields are copied by the attachment service under the current page id and
            // always count as data, even when empty.
            if (isAttachmentProp) {

                this.getAttachmentService().copyAttachmentField(oldDynObjColl, newDynObjColl, this.getPageId());
                return true;
            }
            int count = oldDynObjColl.size();
            // The disabled-data check is on only when the context variable is a Boolean true; null
            // or any other type leaves it off.
            Object isCheck = getContextVariable("isCopyWithDataDisabledCheck");
            boolean checkDataEnable = false;
            if (isCheck instanceof Boolean) {
                checkDataEnable = (Boolean)isCheck;
            }
            String bdNumber = mulBaseDataField.getBaseEntityId();
            for (int i = 0; i < count; i++) {
                DynamicObject oldDynObj = oldDynObjColl.get(i);
                // Items whose fbasedataid_id refers to basedata that isBaseDataEnabled rejects are
                // skipped. Items without that property are always copied.
                if (checkDataEnable && oldDynObj != null) {
                    boolean containsBdIdProp = oldDynObj.getDataEntityType().getProperties().get("fbasedataid_id") != null;
                    if (containsBdIdProp) {
                        Object mbd_pk = oldDynObj.get("fbasedataid_id");
                        if (!isBaseDataEnabled(bdNumber, mbd_pk)) {
                            continue;
                        }
                    }
                }
                log.info("before OrmUtils.clone1" + System.currentTimeMillis());
                DynamicObject copyDynObj = (DynamicObject) OrmUtils.clone(oldDynObj, false, true);
                log.info("aftere OrmUtils.clone1" + System.currentTimeMillis());
                // Each copied item is marked dirty before it is added to the target collection.
                copyDynObj.getDataEntityState().setDirty(true);
                newDynObjColl.add(copyDynObj);
            }

            if (!copyAttFiledList.isEmpty()) {
                log.info("before ORM.create().save ," + System.currentTimeMillis());
                DynamicObject[] copyAttFileds = copyAttFiledList.toArray(new DynamicObject[copyAttFiledList.size()]);
                //将一组附件数据对象持久化到数据库中
                ORM.create().save(copyAttFileds);
                log.info("after ORM.create().save ," + System.currentTimeMillis());
            }
            // The result depends on the source item count, not on how many items were kept, so a
            // field whose items were all skipped still returns true.
            if (count < 1) {
                return false;
            }else {
                return true;
            }
        } else if (field instanceof BasedataProp) {
            // A null basedata value clears the target field and does not count as data.
            if (null == newFieldValue) {
                setValue(field.getName(), null, rowIndex);
                return false;
            }
            setValue(field.getName(), newFieldValue, rowIndex);
            // A modifier field directly on an entry is copied but does not count as data. Other
            // basedata falls through to the shared rule, and setValue writes the value a second
            // time.
            if(EntryType.class.equals(field.getParent().getClass()) && field instanceof ModifierProp) {
            	return false;
            }else {
            	isCanCopyCurrentEntityRow = true;
            }
        } else if (field instanceof ComboProp) {
            oldObj.get(field.getName());
        } else if(field instanceof LargeTextProp) {
            // Copies the text and then the companion "_Tag" value, for example remark_Tag for
            // remark. The tag is copied only when both objects have a non-null tag, and only that
            // case counts as data.
            setValue(field.getName(), newFieldValue, rowIndex);
            String tagKey = field.getName() + "_Tag";
            if (oldObj.get(tagKey) != null && newObj.get(tagKey) != null) {
                setValue(tagKey, oldObj.get(tagKey), rowIndex);
                return  true;
            }
            return false;
        }else if(field instanceof IPictureProp){

            // For a non-blank picture value, the attachment service's reference count for that
            // value is increased before the value is copied.
            if(StringUtils.isNotBlank(newFieldValue)) {
                this.getAttachmentService().increaseRefCount(newFieldValue.toString());
            }
        }
        //原单有值，且不是分录上的修改时间字段——本字段可复制
        if (!ObjectCheckUtil.isDefaultValue(fieldValue) && (!EntryType.class.equals(field.getParent().getClass()) || !(field instanceof ModifyDateProp))) {
            isCanCopyCurrentEntityRow = true;
        }
        // The value is written through the model's setValue at rowIndex, not straight into newObj.
        setValue(field.getName(), newFieldValue, rowIndex);
        return isCanCopyCurrentEntityRow;
    }

  /*
   * Provides a base form data model: during a copy it decides whether a referenced base data value
   * should be kept or cleared, it checks that a value typed into a base data field refers to an
   * existing, permitted record, it remaps ids when tree entry rows are copied, it applies default
   * values in field order, and it deletes entry data while firing events. The copy check keeps its
   * state in the fields bdPkEnableCheckCache, refBdDisableFieldKeys, refIdBaseDBMaps and
   * isCopyWithDisabledCheck_init. The first call to checkCopyFieldData reads the context variable
   * "isCopyWithDataDisabledCheck" and, if it is true, builds the caches through beginCopy. They then
   * serve every later call until endCopy clears them. Entry deletion and the seq lookup are wrapped
   * in EntityTracer spans, which are always closed, and a close error is attached to any error
   * already thrown.
   */

  /**
   * 获取基础资料实体需要判定停用的字段，即需包含状态属性的字段
   *
   * @return 基础资料实体编码与状态字段的映射
   */
  private Map<String, String> getDisableFieldKey() {
    // Any failure is logged and yields an empty map, and an empty map makes checkCopyFieldData
    // keep every value.
    try {
      Map<String, IDataEntityProperty> allFields = this.getDataEntityType().getAllFields();
      // 缓存仅需判定在实体上是否有状态字段的基础资料实体
      Map<String, String> disableStatusFieldMap = new HashMap<>();
      // First pass: record each referenced base data entity with an empty placeholder status
      // field.
      for (Map.Entry<String, IDataEntityProperty> it : allFields.entrySet()) {
        final IDataEntityProperty prop = it.getValue();
        // ItemClassProp is skipped because its entity is known only from each value, while
        // ItemClassTypeProp adds every entity it may point at.
        if (prop instanceof ItemClassProp) {
          continue;
        }
        if (prop instanceof ItemClassTypeProp) {
          final List<String> baseEntityIds = ((ItemClassTypeProp) prop).getBaseEntityIds();
          if (baseEntityIds != null) {
            baseEntityIds.forEach(t -> disableStatusFieldMap.put(t, ""));
          }
          continue;
        }
        if (prop instanceof FlexProp) {
          // 套件基础资料字段不做采集
          continue;
        }
        if (!(prop instanceof IBasedataField)) {
          // 只缓存基础资料字段的基础资料实体
          continue;
        }
        disableStatusFieldMap.put(((IBasedataField) prop).getBaseEntityId(), "");
      }
      // 缓存实体启用状态字段
      if (!disableStatusFieldMap.isEmpty()) {
        // 从基础资料的停用操作参数中取状态字段
        Map<String, List<Map<String, Object>>> opsDefine = EntityMetadataCache.getDataEntityOperations(
            disableStatusFieldMap.keySet());
        // Second pass: an entity whose "disable" operation has a parameter map gets that map's
        // statusProp in place of its placeholder. For example, A with statusProp "enable" becomes
        // A→"enable", while B with no disable operation stays B→"" and is later skipped.
        for (Map.Entry<String, List<Map<String, Object>>> opsMeta : opsDefine.entrySet()) {
          List<Map<String, Object>> metas = opsMeta.getValue();
          for (Map<String, Object> it : metas) {
            if ("disable".equals(it.get("type"))) {
              Map<String, Object> parameter = (Map<String, Object>) it.get("parameter");
              if (parameter != null) {
                disableStatusFieldMap.put(opsMeta.getKey(), (String) parameter.get("statusProp"));
              }
            }
          }
        }
      }
      return disableStatusFieldMap;
    } catch (Exception e) {
      log.error(e);
      return new HashMap<>();
    }
  }

  /**
   * 初始化复制检查的动态环境
   */
  private void beginCopy() {
    // Fresh caches for each copy, so enable states read during an earlier copy are not reused.
    this.bdPkEnableCheckCache = new HashMap<>();
    this.refBdDisableFieldKeys = getDisableFieldKey();
    this.refIdBaseDBMaps = new HashMap<>();
  }

  /**
   * 结束复制检查并销毁动态环境
   */
  private void endCopy() {
    // Resetting the flag to null makes the next checkCopyFieldData call read the context variable
    // again and rebuild the caches.
    this.bdPkEnableCheckCache.clear();
    this.refBdDisableFieldKeys.clear();
    this.refIdBaseDBMaps.clear();
    this.isCopyWithDisabledCheck_init = null;
  }

  /**
   * 判断当前字段采取的源数据是否需要置为空
   * 判断规则基于：
   * 1、属性本身是否为基础资料类字段
   * 2、属性引用的基础资料实体上是否存在状态字段
   * 3、校验源数据上基础资料的状态是否满足要求
   *
   * @param property 字段属性
   * @param srcData  源数据
   * @return true : 保留字段数据
   */
  private boolean checkCopyFieldData(IDataEntityProperty property, DynamicObject srcData) {
    // Evaluated only once per copy; when the context flag is true, beginCopy builds the caches
    // before any check runs.
    if (this.isCopyWithDisabledCheck_init == null) {
      // 懒加载
      isCopyWithDisabledCheck_init = false;
      final Object ctx = this.getContextVariable("isCopyWithDataDisabledCheck");
      if (ctx instanceof Boolean && ((Boolean) ctx)) {
        this.isCopyWithDisabledCheck_init = true;
        beginCopy();
      }
    }
    if (!isCopyWithDisabledCheck_init) {
      return true;
    }
    // With no status fields known, or no source row, there is nothing to check, so the value is
    // kept.
    if (refBdDisableFieldKeys.isEmpty() || srcData == null) {
      return true;
    }
    if (property instanceof ISimpleProperty) {
      // 引用类型字段，需获取实际类型
      IDataEntityProperty bdProp = this.refIdBaseDBMaps.get(property);
      if (bdProp == null) {
        return true;
      }
      return checkCopyFieldData(bdProp, srcData);
    }
    if (property instanceof ItemClassProp) {
      IDataEntityType itemType = ((ItemClassProp) property).getComplexType();
      if (itemType == null) {
        return true;
      }
      // The entity comes from the value's own type, because an ItemClassProp may point at
      // different entities on different rows.
      final Object target = property.getValue(srcData);
      // 非数据包的值直接保留
      if (!(target instanceof DynamicObject)) {
        return true;
      }
      final String bdNumber = ((DynamicObject) target).getDataEntityType().getName();
      final String statusField = this.refBdDisableFieldKeys.get(bdNumber);
      if (StringUtils.isBlank(statusField)) {
        // 没有启用状态字段，跳过
        return true;
      }
      return isBaseDataEnabled(bdNumber, ((DynamicObject) target).getPkValue());
    }
    if (property instanceof FlexProp) {
      // 套件基础资料字段不做校验
      return true;
    }
    if (property instanceof MulBasedataProp) {
      try {
        // 先校验基础资料实体定义中是否存在启用状态字段
        final String statusField = this.refBdDisableFieldKeys.get(((IBasedataField) property).getBaseEntityId());
        if (StringUtils.isBlank(statusField)) {
          // 没有启用状态字段，跳过
          return true;
        }
        final Object target = property.getValue(srcData);
        final String bdNumber = ((MulBasedataProp) property).getBaseEntityId();
        if (!(target instanceof MulBasedataDynamicObjectCollection)) {
          return true;
        }
        int length = ((DynamicObjectCollection) target).size();
        // The value is kept if at least one row is enabled. With rows for ids 1 (disabled) and 2
        // (enabled), allDisabled becomes false and the field is kept. An empty collection, or rows
        // without fbasedataid_id, leave allDisabled true and the field is cleared.
        boolean allDisabled = true;
        for (int i = 0; i < length; i++) {
          DynamicObject rowData = ((DynamicObjectCollection) target).get(i);
          if (rowData == null || rowData.getDataEntityType() == null) {
            continue;
          }
          if (rowData.getDataEntityType().getProperties().get("fbasedataid_id") == null) {
            continue;
          }
          final Object mulbd_id = rowData.get("fbasedataid_id");
          // Because of the short circuit, once an enabled row is found the remaining rows are not
          // looked up.
          allDisabled = allDisabled && !isBaseDataEnabled(bdNumber, mulbd_id);
        }
        // 任意一个启用的数据即保留
        return !allDisabled;
      } catch (Exception e) {
        // Any exception while checking a multi-select value keeps the value.
        log.error(e);
        // 出错后统一跳过校验
        return true;
      }
    }
    if (property instanceof BasedataProp) {
      // 处理常规基础资料字段
      final String statusField = this.refBdDisableFieldKeys.get(((IBasedataField) property).getBaseEntityId());
      if (StringUtils.isBlank(statusField)) {
        // 没有启用状态字段，跳过
        return true;
      }
      // Non-DynamicObject values, such as null or a raw id, are kept unchecked.
      final Object target = property.getValue(srcData);
      if (target instanceof DynamicObject) {
        final String bdNumber = ((BasedataProp) property).getBaseEntityId();
        return isBaseDataEnabled(bdNumber, ((DynamicObject) target).getPkValue());
      }
      return true;
    }
    return true;
  }

  /**
   * 判断基础资料的启用状态
   *
   * @param bdNumber 基础资料实体编码
   * @param pkvalue  基础资料 id
   * @return 返回是否启用，只有明确为 false/0 的值返回 false，其他读不到值的情况均返回为 true
   */
  private boolean isBaseDataEnabled(String bdNumber, Object pkvalue) {
    // A blank entity number or a null id counts as enabled, and nothing is cached.
    if (StringUtils.isBlank(bdNumber) || pkvalue == null) {
      return true;
    }
    // Results are cached per entity and keyed by String.valueOf(pkvalue), so the ids 100L and
    // "100" share one entry.
    Map<String, Boolean> record = this.bdPkEnableCheckCache.get(bdNumber);
    if (record == null) {
      record = new HashMap<>();
      this.bdPkEnableCheckCache.put(bdNumber, record);
    }
    final Boolean enableCheck = record.get(String.valueOf(pkvalue));
    if (enableCheck != null) {
      return enableCheck;
    }
    final String enableField = this.refBdDisableFieldKeys.get(bdNumber);
    if (StringUtils.isBlank(enableField)) {
      // 没有启用状态字段，跳过
      return true;
    }
    // Only the status field is read, filtered by id, through the business data cache.
    final Map<Object, DynamicObject> cacheData = BusinessDataReader.loadFromCache(bdNumber, enableField,
        new QFilter[]{new QFilter("id", "=", pkvalue)});
    // The result map is looked up with the original id object, and a record that is not found is
    // cached as enabled.
    final DynamicObject dbData = cacheData.get(pkvalue);
    if (dbData == null) {
      record.put(String.valueOf(pkvalue), true);
      return true;
    }
    // The status field's boolean value is both cached and returned.
    final Boolean result = dbData.getBoolean(enableField);
    record.put(String.valueOf(pkvalue), result);
    return result;
  }

  /**
   * 获取附件服务接口
   */
  private IAttachmentService getAttachmentService() {
    if (iAttachmentService == null) {
      iAttachmentService = ServiceFactory.getService(IAttachmentService.class);
    }
    return iAttachmentService;
  }

  /**
   * 判定字段值是否是合法的基础资料引用数据
   */
  private boolean checkDataLegalForBd(BasedataProp prop, Object value, int rowIndex) {
    // Flex field values are accepted without any query.
    if ((Object) prop instanceof FlexProp) {
      return true;
    }
    // For a sub entry field, the row is resolved within the current row of the parent entry;
    // otherwise the parent row is -1.
    int parentRow = -1;
    IDataEntityType pet = prop.getParent();
    if (pet instanceof SubEntryType) {
      parentRow = getEntryCurrentRowIndex(pet.getParent().getName());
    }
    final DynamicObject currentRowObj = this.getRepository().getDataEntityByField(prop, rowIndex, parentRow);
    if (currentRowObj == null) {
      // If this call returns instead of throwing, the value is treated as illegal.
      this.throwDataEntityIsNullException(prop, rowIndex, parentRow);
      return false;
    }
    // The referenced type comes from the property, but an ItemClassProp whose value is a
    // DynamicObject uses that object's own type.
    DynamicObjectType dt = (DynamicObjectType) prop.getComplexType();
    if (prop instanceof ItemClassProp && value instanceof DynamicObject) {
      dt = ((DynamicObject) value).getDynamicObjectType();
    }
    DynamicObject dynamicObject = null;
    Object pkValue = null;
    // A raw id is converted to the primary key's type, and a DynamicObject supplies its own pk.
    if (!(value instanceof DynamicObject)) {
      pkValue = convertPKValueType(dt, value);
    } else {
      dynamicObject = (DynamicObject) value;
      pkValue = dynamicObject.getPkValue();
    }
    // A null pk, or one the property's value comparator matches, is rejected without any query.
    if (pkValue == null || prop.getValueComparator().compareValue(pkValue)) {
      return false;
    }
    return isLegalDataForBd(dt, prop, pkValue);
  }

  /**
   * 判断是否是合法的基础资料引用数据
   */
  private boolean isLegalDataForBd(DynamicObjectType dt, BasedataProp prop, Object pkValue) {
    List<QFilter> qFilters = new ArrayList<>();
    // The filters start with a match on the referenced type's primary key and then narrow by
    // status, organization and data rule.
    qFilters.add(new QFilter(dt.getPrimaryKey().getName(), "=", pkValue));

    MainEntityType type = EntityMetadataCache.getDataEntityType(dt.getName());
    IDataEntityProperty enableProp = type.findProperty("enable");
    // 如果只可用，添加【使用状态：可用】过滤条件
    if (prop.isShowUsed()) {
      if (enableProp instanceof BillStatusProp && StringUtils.isNotBlank(enableProp.getAlias())) {
        qFilters.add(new QFilter("enable", "=", "1"));
      }
    }
    IBaseDataService basedataService = getService(IBaseDataService.class);
    long orgId = getUsedOrgId(prop);
    // An organization id of 0 means no organization was found, and then no base data organization
    // filter is added.
    if (orgId != 0) {
      QFilter baseDataIdsFilter = basedataService.getBaseDataFilter(dt.getName(), orgId);
      qFilters.add(baseDataIdsFilter);
    }

    // The current user id is parsed as a long to fetch the data rule for this field on this form
    // within appId.
    long userId = Long.parseLong(RequestContext.get().getUserId());
    ICorePermissionService permissionService = ServiceFactory.getService(ICorePermissionService.class);
    QFilter dataRuleFilter = permissionService.getDataRuleForBdProp(userId, appId, getMainEntityType().getName(),
        prop.getName(), "47150e89000000ac");
    if (dataRuleFilter != null) {
      qFilters.add(dataRuleFilter);
    }
    ORM orm = ORM.create();

    // The value is legal when at least one record of the referenced entity matches all of the
    // filters.
    int count = orm.count(this.getClass().getName(), dt.getName(), qFilters.toArray(new QFilter[0]));
    return count > 0;
  }

  /**
   * 如果使用组织不为空，获取使用组织id，否则取主组织id，都没有时为0
   */
  private long getUsedOrgId(BasedataProp prop) {
    long orgId = 0;
    // When the field names an organization property, its "_id" value is used as the organization
    // id; otherwise the entity's main organization is used.
    if (StringUtils.isNotEmpty(prop.getOrgProp())) {
      Object value = this.getValue(prop.getOrgProp() + "_id");
      if (value != null) {
        orgId = (Long) value;
      }
    } else {
      String mainOrg = getDataEntityType().getMainOrg();
      orgId = StringUtils.isNotBlank(mainOrg) ? getMainOrgId(mainOrg) : 0L;
    }
    return orgId;
  }

  private long getMainOrgId(String mainOrg) {
    DynamicObject obj = getDataEntity();
    long orgId = 0;
    Object orgObj = obj.get(mainOrg);
    if (orgObj == null) {
      return orgId;
    }

    // A DynamicObject organization supplies its pk, parsed through its string form, and a Long is
    // used as it is; any other type leaves 0.
    if (orgObj instanceof DynamicObject) {
      orgId = Long.parseLong(String.valueOf(((DynamicObject) orgObj).getPkValue()));
    } else if (orgObj instanceof Long) {
      orgId = (Long) orgObj;
    }

    return orgId;
  }

  /**
   * 把其他类型的值转成PK类型
   */
  private Object convertPKValueType(DynamicObjectType refType, Object pkValue) {
    if (pkValue == null) {
      return pkValue;
    }
    Object pkValue2 = null;
    // Examples: "123" with a Long pk becomes 123L, a blank string becomes 0L, Integer 5 becomes
    // 5L, Long 7 with a varchar pk becomes "7", and anything else passes through unchanged.
    if (pkValue.getClass() == String.class
        && refType.getPrimaryKey() instanceof LongProp) {
      // string to long
      pkValue2 = StringUtils.isBlank(pkValue) ? 0L : Long.parseLong((String) pkValue);
    } else if (pkValue.getClass() == Integer.class
        && refType.getPrimaryKey() instanceof LongProp) {
      // integer to long
      pkValue2 = Long.parseLong(String.valueOf(pkValue));
    } else if (pkValue.getClass() != String.class
        && refType.getPrimaryKey() instanceof VarcharProp) {
      // object to string
      pkValue2 = pkValue.toString();
    } else if (pkValue.getClass() == String.class
        && refType.getPrimaryKey() instanceof VarcharProp) {
      // string to string
      pkValue2 = pkValue;
    } else {
      pkValue2 = pkValue;
    }
    return pkValue2;
  }

  /**
   * 复制树形单据分录行之间的关联关系（为新行生成id值，并设置pid字段）
   */
  private void copyTreeEntryRowsRelate(EntryProp entryProp, Map<Integer, DynamicObject[]> srcToCurrRows) {
    ITreeEntryType treeEntryType = (ITreeEntryType) entryProp.getItemType();
    IDataEntityProperty pkProperty = treeEntryType.getPrimaryKey();
    IDataEntityProperty pidProperty = treeEntryType.getPidProperty();

    Map<Object, DynamicObject> srcRows = new HashMap<>(16);
    Map<Object, DynamicObject> currRows = new HashMap<>(16);
    // One new id per copied row is generated in a single batch before the loops, as strings or as
    // global longs depending on the pk property type.
    int count = srcToCurrRows.size();
    boolean isStringPk = pkProperty instanceof VarcharProp;
    String[] stringIds = new String[count];
    long[] longIds = new long[count];
    if (isStringPk) {
      stringIds = DB.genStringIds("", count);
    } else {
      longIds = DB.genGlobalLongIds(count);
    }
    int index = 0;
    // First pass: index the source rows and the new rows by the source pk, then give each new row
    // a fresh id in iteration order.
    for (Map.Entry<Integer, DynamicObject[]> item : srcToCurrRows.entrySet()) {
      DynamicObject[] srcCurrRow = item.getValue();
      DynamicObject srcRow = srcCurrRow[0];
      DynamicObject currRow = srcCurrRow[1];
      srcRows.put(pkProperty.getValueFast(srcRow), srcRow);
      currRows.put(pkProperty.getValueFast(srcRow), currRow);
      pkProperty.setValueFast(currRow, isStringPk ? stringIds[index++] : Long.valueOf(longIds[index++]));
    }
    // Second pass: when a source row's parent is also being copied, the new row's pid points at
    // the new parent's new id; otherwise the copied pid is left as it is. For example, source rows
    // 10 and 11 (pid 10) get new ids 501 and 502, and the row for 11 gets pid 501.
    for (Map.Entry<Integer, DynamicObject[]> item : srcToCurrRows.entrySet()) {
      DynamicObject[] srcCurrRow = item.getValue();
      DynamicObject srcRow = srcCurrRow[0];
      DynamicObject currRow = srcCurrRow[1];
      Object srcPid = pidProperty.getValueFast(srcRow);
      if (srcPid != null && srcRows.containsKey(srcPid)) {
        //设置pid字段
        DynamicObject currPRow = currRows.get(srcPid);
        pidProperty.setValueFast(currRow, pkProperty.getValueFast(currPRow));
      }
    }
  }

  /**
   * Returns the "seq" property of the row's type, or raises a KDException that names the missing
   * column after tagging the span with the row and its type.
   */
  private IDataEntityProperty ensureSeqField(DynamicObject entityTemplate) {
    IDataEntityProperty prop = entityTemplate.getDynamicObjectType()
        .getProperty(SEQ_FIELD_NAME);
    if (prop == null) {
      KDException e = new KDException(
          new ErrorCode("####", ResManager.loadKDString("seq 列不存在", "AbstractFormDataModel_4", BOS_ENTITY_CORE)));
      EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "ensureSeqField");
      Throwable primaryError = null;
      try {
        span.addLocaleTag("entityTemplate", entityTemplate);
        span.addLocaleTag("entityType", entityTemplate.getDataEntityType());
        span.throwException(e);
      } catch (Throwable thrown) {
        primaryError = thrown;
        throw thrown;
      } finally {
        if (span != null) {
          if (primaryError != null) {
            try {
              span.close();
            } catch (Throwable closeError) {
              primaryError.addSuppressed(closeError);
            }
          } else {
            span.close();
          }
        }

      }

      // Ensures the exception is raised even if span.throwException returns normally.
      throw e;
    } else {
      return prop;
    }
  }

  /**
   * Converts the 1-based seq values into 0-based row indexes; for example, seq 3 gives index 2. A
   * null or empty array gives an empty result, and the seq property is taken from the first row
   * only.
   */
  private int[] getRowIndexs(DynamicObject[] entryRows) {
    if (entryRows != null && entryRows.length > 0) {
      int[] indexs = new int[entryRows.length];
      IDataEntityProperty prop = this.ensureSeqField(entryRows[0]);

      for (int i = 0; i < entryRows.length; ++i) {
        indexs[i] = entryRows[i].getInt(prop) - 1;
      }

      return indexs;
    } else {
      return new int[0];
    }
  }

  /**
   * Pairs each row with its 0-based index derived from "seq", keeping the order of the input
   * array.
   */
  RowDataEntity[] toRowDataEntity(DynamicObject[] entryRows) {
    RowDataEntity[] rows = new RowDataEntity[entryRows.length];
    int i = 0;

    for (DynamicObject row : entryRows) {
      int seq = row.getInt(SEQ_FIELD_NAME);
      rows[i++] = new RowDataEntity(seq - 1, row);
    }

    return rows;
  }

  /**
   * 按字段顺序设置实体数据包中非系统字段的默认值
   *
   * @param rowIndex 数据包所在行号
   */
  private void setDefaultValue(DynamicObject dynamicObject, int rowIndex) {
    DataEntityPropertyCollection propertyCollection = dynamicObject.getDynamicObjectType().getProperties();

    List<PropertySeqItem> items = new ArrayList<PropertySeqItem>(propertyCollection.size());

    // Properties without IFieldSeq get the simple property order, so sorting applies defaults in
    // field order and a default that depends on another field runs after that field's default.
    for (IDataEntityProperty property : propertyCollection) {
      int seq = FieldPropSeq.SimpleProp.getValue();
      if (property instanceof IFieldSeq) {
        seq = ((IFieldSeq) property).getFieldSeq();
      }
      items.add(new PropertySeqItem(property, seq));
    }
    PropertySeqItemSort itemSort = new PropertySeqItemSort();
    items.sort(itemSort);
    // -- 初始化 --
    beginInit();
    for (PropertySeqItem propertityItem : items) {
      IDataEntityProperty propEntry = propertityItem.getProperty();
      // Only non-system fields that implement IFieldHandle receive a default.
      if (propEntry instanceof IFieldHandle) {
        if (!((IFieldHandle) propEntry).isSysField()) {
          ((IFieldHandle) propEntry).applyDefaultValue(this, dynamicObject,
              rowIndex);
        }
      }
    }
    // -- 结束初始化 --
    this.dirtyManager.clearDirty(dynamicObject);

    // The row's dirty flags are cleared before endInit, so the defaults do not count as user
    // edits.
    endInit();

  }

  @KSMethod
  public void deleteEntryData(String entryKey) {
    EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "deleteEntryData");
    Throwable primaryError = null;

    try {
      // The entry key is tagged only for realtime spans.
      if (span.isRealtime()) {
        span.addTag("entrykey", entryKey);
      }

      EntryProp entryProp = (EntryProp) this.getProperty(entryKey);
      // Events fire only outside initialization; a cancelled before event returns before the
      // repository deletes anything, and the finally block still closes the span.
      if (!isInitialized()) {
        BeforeDeleteEntryEventArgs eventArgs = new BeforeDeleteEntryEventArgs(entryProp);
        this.modelEventProxy.fireBeforeDeleteEntry(eventArgs);
        if (eventArgs.isCancel()) {
          return;
        }
      }

      // The repository removes the entry's data for this key.
      this.getRepository().deleteEntryData(entryKey);
      if (!isInitialized()) {
        this.modelEventProxy.fireAfterDeleteEntry(new AfterDeleteEntryEventArgs(entryProp));
      }
    } catch (Throwable thrown) {
      primaryError = thrown;
      throw thrown;
    } finally {
      if (span != null) {
        if (primaryError != null) {
          try {
            span.close();
          } catch (Throwable closeError) {
            primaryError.addSuppressed(closeError);
          }
        } else {
          span.close();
        }
      }

    }

  }

    /*
     * Implements the row-editing operations of a form data model: inserting, batch-inserting, copying,
     * deleting and moving rows in entry collections, including tree entries whose rows link to a
     * parent through a "pid" value. Every public operation opens an EntityTracer span and checks the
     * entry key. It then changes the rows through the IDataModelRepository returned by
     * getRepository(), and finally raises before/after events through modelEventProxy. Those events
     * fire only while isInitialized() is false. New rows pass through initEntrySysFields, which gives
     * tree rows a primary key and writes the seq field. Copy and delete operations set cacheIsDirty.
     *
     * The row operations here rely on other members of this class, such as getProperty,
     * getEntryRowCount, setDefaultValue and getRepository, for the actual data access.
     */

    /**
     * Inserts one blank row at row and returns the index it actually ends up at, which can differ
     * from row for tree entries or when row is past the end.
     */
    public int insertEntryRow(String entryKey, int row) {
        try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "insertEntryRow")) {
            span.addTag("entrykey", entryKey);
            span.addTag("row", String.valueOf(row));
            if (StringUtils.isBlank(entryKey)) {
                IllegalArgumentException e = new IllegalArgumentException(ResManager.loadKDString(getBlankEntryKeyMessage(),
                    ABSTRACT_FORM_DATA_MODEL_2, BOS_ENTITY_CORE));
                span.throwException(e);
                throw e;
            }
            EntryProp entryProp = (EntryProp)getProperty(entryKey);
            if (entryProp == null) {
                IllegalArgumentException e = new IllegalArgumentException(ResManager.loadKDString(getNotEntryMessage(),
                    ABSTRACT_FORM_DATA_MODEL_3, BOS_ENTITY_CORE));
                span.addLocaleTag("mainEntityType", getMainEntityType());
                span.addLocaleTag("entryProp", null);
                span.throwException(e);
                throw e;
            }
            int position = row;
            int entryRowCount = getEntryRowCount(entryKey);
            DynamicObject newInsertObj = new DynamicObject(entryProp.getDynamicCollectionItemPropertyType());
            // For a tree entry with an in-range row, the new row becomes a child of the row at
            // that index, and TreeEntryProp works out the slot from the full row array.
            if (entryProp instanceof ITreeEntryProp && (position >= 0) && (position < entryRowCount)) {
                DynamicObject[] entryRows = getEntryEntity(entryKey, 0, entryRowCount);
                position = TreeEntryProp.getTreeEntryInsertPosition(entryRows, position);
                DynamicObject activeRow = getEntryEntity(entryKey, row);
                newInsertObj.set("pid", activeRow.getPkValue());
            }
            return insertEntryRow(entryProp, position, newInsertObj);
        }
    }

    /**
     * Inserts rowCount blank rows at row, in a tree entry as children of the row at row, and
     * returns their final indexes.
     */
    public int[] batchInsertEntryRow(String entryKey, int row, int rowCount) {
        try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "batchInsertEntryRow")) {
            span.addTag("entrykey", entryKey);
            if (span.isRealtime()) {
                span.addTag("row", String.valueOf(row));
                span.addTag("rowCount", String.valueOf(rowCount));
            }
            if (StringUtils.isBlank(entryKey)) {
                IllegalArgumentException e = new IllegalArgumentException(ResManager.loadKDString(getBlankEntryKeyMessage(),
                    ABSTRACT_FORM_DATA_MODEL_2, BOS_ENTITY_CORE));
                span.throwException(e);
                throw e;
            }
            EntryProp entryProp = (EntryProp)getProperty(entryKey);
            if (entryProp == null) {
                IllegalArgumentException e = new IllegalArgumentException(ResManager.loadKDString(getNotEntryMessage(),
                    ABSTRACT_FORM_DATA_MODEL_3, BOS_ENTITY_CORE));
                span.addLocaleTag("mainEntityType", getMainEntityType());
                span.addLocaleTag("entryProp", null);
                span.throwException(e);
                throw e;
            }
            int position = row;
            DynamicObjectCollection newInsertObjectCol = new DynamicObjectCollection();
            // In the tree branch, the new rows go right after the parent row. The parent is
            // flagged as a group node because it now has children.
            if (entryProp instanceof ITreeEntryProp && (position >= 0) && (position < getEntryRowCount(entryKey))) {
                position++;
                for (int i = 0; i < rowCount; i++) {
                    DynamicObject newInsertObj = new DynamicObject(entryProp.getDynamicCollectionItemPropertyType());
                    DynamicObject activeRow = getEntryEntity(entryKey, row);
                    newInsertObj.set("pid", activeRow.getPkValue());
                    activeRow.set("isGroupNode", Boolean.TRUE);
                    newInsertObjectCol.add(newInsertObj);
                }
            } else {
                for (int i = 0; i < rowCount; i++) {
                    newInsertObjectCol.add(new DynamicObject(entryProp.getDynamicCollectionItemPropertyType()));
                }
            }
            return batchInsertEntryRow(entryProp, position, newInsertObjectCol);
        }
    }

    /**
     * Inserts a caller-supplied collection of rows starting at row, one at a time, and returns the
     * index given to each element in loop order. A null collection throws, and the row limit is
     * checked for the whole batch before any row is added.
     */
    public int[] batchInsertEntryRow(EntryProp entryProp, int row, DynamicObjectCollection entryRows) {
        try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "batchInsertEntryRow")) {
            span.addTag("entrykey", entryProp.getName());
            if (span.isRealtime()) {
                span.addTag("row", String.valueOf(row));
                span.addLocaleTag("entryRows", entryRows);
            }
            if (entryRows == null) {
                IllegalArgumentException e = new IllegalArgumentException(
                    ResManager.loadKDString("参数 'entryRows' 不能为空",
                        ABSTRACT_FORM_DATA_MODEL_11, BOS_ENTITY_CORE));
                span.throwException(e);
                throw e;
            }
            checkEntryRowsExceedLimit(entryProp.getName(), entryRows.size());
            int position = row;
            int[] positons = new int[entryRows.size()];
            // Elements are taken in order while position rises. For three rows inserted at 2,
            // element 0 lands at 2, element 1 at 3 and element 2 at 4.
            for (int i = 0; i < entryRows.size(); i++) {
                initEntrySysFields(entryProp.getName(), entryRows.get(i), position);
                DynamicObject[] newInsertObjs = new DynamicObject[1];
                newInsertObjs[0] = entryRows.get(i);
                setDefaultValue(newInsertObjs[0], position);
                // Appends when position is at or past the current end and inserts otherwise, so
                // the repository is never asked to insert beyond the last row.
                boolean isAppend = position >= getEntryRowCount(entryProp.getName());
                if (isAppend) {
                    getRepository().addNewRows(entryProp.getName(), newInsertObjs);
                } else {
                    getRepository().insertEntryRow(entryProp, position, newInsertObjs[0]);
                }
                createDefaultSubEntity(entryProp.getName(), newInsertObjs);
                // The after-add event and the dirty clearing run only outside initialization, once
                // per inserted row.
                if ((!isInitialized()) && (newInsertObjs.length > 0)) {
                    if (isAppend) {
                        modelEventProxy.fireAfterAddRow(new AfterAddRowEventArgs(entryProp,
                            toRowDataEntity(newInsertObjs), position, true));
                    } else {
                        modelEventProxy.fireAfterAddRow(new AfterAddRowEventArgs(entryProp,
                            toRowDataEntity(newInsertObjs), position));
                    }
                    dirtyManager.clearDirty(entryRows.get(i));
                }
                positons[i] = (position++);
            }
            return positons;
        }
    }

    /**
     * Inserts a single row and returns its final index. An index at or past the end is clamped to
     * an append: with 5 rows and row 9, the row is appended at 5.
     */
    private int insertEntryRow(EntryProp entryProp, int row, DynamicObject entryRow) {
        int cRowCount = getEntryRowCount(entryProp.getName());
        int position = row;
        boolean isInsert = true;
        if (position >= cRowCount) {
            position = cRowCount;
            isInsert = false;
        }
        // The limit check runs before any field is set, so an over-limit entry throws without
        // touching the repository.
        checkEntryRowsExceedLimit(entryProp.getName(), 1);
        initEntrySysFields(entryProp.getName(), entryRow, position);
        DynamicObject[] newInsertObjs = new DynamicObject[1];
        newInsertObjs[0] = entryRow;
        if (!isInsert) {
            getRepository().addNewRows(entryProp.getName(), newInsertObjs);
        } else {
            getRepository().insertEntryRow(entryProp, position, newInsertObjs[0]);
        }
        // Defaults are applied after the row is in the repository, unlike in the batch path, where
        // they are applied before.
        setDefaultValue(newInsertObjs[0], position);
        createDefaultSubEntity(entryProp.getName(), newInsertObjs);
        if ((!isInitialized()) && (newInsertObjs.length > 0)) {
            if (!isInsert) {
                this.modelEventProxy.fireAfterAddRow(new AfterAddRowEventArgs(entryProp, toRowDataEntity(newInsertObjs),
                    position, true));
            } else {
                this.modelEventProxy.fireAfterAddRow(
                    new AfterAddRowEventArgs(entryProp, toRowDataEntity(newInsertObjs), position));
            }
            // Clearing dirty marks after the event leaves the new row unmarked, even if listeners
            // changed values while handling the event.
            this.dirtyManager.clearDirty(entryRow);
        }
        return position;
    }

    /**
     * Gives a new row its system values: a generated primary key for tree-entry rows that have
     * none, and a 1-based seq number. Null rows are ignored.
     */
    protected void initEntrySysFields(String entryKey, DynamicObject newInsertObj, int row) {
        if (newInsertObj != null) {
            if ((newInsertObj.getDataEntityType() instanceof ITreeEntryType)) {
                IDataEntityProperty entryIdProp = newInsertObj.getDataEntityType().getPrimaryKey();
                Object pkValue = newInsertObj.getPkValue();
                // String keys get DB.genStringId when blank and are kept otherwise. Any other key is
                // treated as a Long and gets DB.genGlobalLongId when it is null or 0.
                if ((entryIdProp instanceof VarcharProp)) {
                    if (StringUtils.isBlank(pkValue)) {
                        newInsertObj.getDataEntityType().getPrimaryKey().setValueFast(newInsertObj, DB.genStringId(""));
                    }
                } else {
                    if ((pkValue == null) || (((Long)pkValue).longValue() == 0L)) {
                        newInsertObj.getDataEntityType().getPrimaryKey().setValueFast(newInsertObj,
                            DB.genGlobalLongId());
                    }
                }
            }
            int startRowIndex = 0;
            if (getProperty(entryKey).getClass().equals(EntryProp.class)) {
                this.getDataEntity().getDataEntityState().getEntryStartRowIndex(entryKey);
            }
            // The seq is startRowIndex plus row plus 1, so a row placed at index 2 gets seq 3.
            IDataEntityProperty dpSeq = ensureSeqField(newInsertObj);
            dpSeq.setValueFast(newInsertObj, Integer.valueOf(startRowIndex + row + 1));
        }
    }

    /**
     * Appends copies of the given rows at the end of the entry.
     */
    public void copyEntryRow(String entryKey, int[] row, boolean isCopyLinkEntry) {
        copyEntryRowPos(entryKey, row, isCopyLinkEntry, false);
    }

    /**
     * With nextPos true, the copies are placed right after the highest selected row instead of at
     * the end.
     */
    public void copyEntryRow(String entryKey, int[] row, boolean isCopyLinkEntry, boolean nextPos) {
        copyEntryRowPos(entryKey, row, isCopyLinkEntry, nextPos);
    }

    /**
     * Copies rows in two phases. First, blank rows are created and placed in the repository. Then
     * data is copied from each source row into its blank row, inside beginInit/endInit.
     */
    private void copyEntryRowPos(String entryKey, int[] row, boolean isCopyLinkEntry, boolean nextPos) {
        try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "copyEntryRow")) {
            span.addTag("entrykey", entryKey);
            if (span.isRealtime()) {
                span.addLocaleTag("row", row);
                span.addLocaleTag("isCopyLinkEntry", Boolean.valueOf(isCopyLinkEntry));
            }
            if (StringUtils.isBlank(entryKey)) {
                IllegalArgumentException e = new IllegalArgumentException(ResManager.loadKDString(getBlankEntryKeyMessage(),
                    ABSTRACT_FORM_DATA_MODEL_2, BOS_ENTITY_CORE));
                span.throwException(e);
                throw e;
            }
            EntryProp prop = (EntryProp)getProperty(entryKey);
            if (prop == null) {
                IllegalArgumentException e = new IllegalArgumentException(ResManager.loadKDString(getNotEntryMessage(),
                    ABSTRACT_FORM_DATA_MODEL_3, BOS_ENTITY_CORE));
                span.addLocaleTag("mainEntityType", getMainEntityType());
                span.addLocaleTag("entryProp", null);
                span.throwException(e);
                throw e;
            }
            // The limit check counts one new row per requested index before anything is created.
            checkEntryRowsExceedLimit(prop.getName(), row.length);
            EntryType entryType = (EntryType)prop.getDynamicCollectionItemPropertyType();
            int start = getEntryRowCount(entryKey);
            // Copies go right after the last selected row, or are appended at the end
            int pos = (nextPos) && (row.length > 0)
                ? Arrays.stream(row).max().getAsInt() + 1
                : -1;
            // For rows {1,4} with nextPos, pos and startRow are both 5. Without nextPos, pos is -1
            // and startRow is the current row count. Because the insertion point lies after every
            // source index, inserting first does not shift the source rows.
            int startRow = pos != -1 ? pos
                : start;
            DynamicObject[] newRows = new DynamicObject[row.length];
            for (int i = 0; i < row.length; i++) {
                DynamicObject newRow = new DynamicObject(entryType);
                // Seq values are assigned from the target indexes, so copies placed at 5 and 6 get
                // seq 6 and 7.
                initEntrySysFields(entryKey, newRow, i + startRow);
                newRows[i] = newRow;
            }
            this.cacheIsDirty = true;
            IDataModelRepository repository = getRepository();
            if (pos != -1) {
                repository.insertEntryRow(entryKey, pos, newRows);
            } else {
                repository.addNewRows(entryKey, newRows);
            }
            // The current row is saved because the copy loop moves it to each new row in turn, so
            // that copyEntityData sees the target as current; it is restored afterwards.
            int currIndex = getEntryCurrentRowIndex(entryKey);
            beginInit();
            try {
                DynamicObject newRow;
                ArrayList<Integer> rowkeyList = new ArrayList<Integer>(row.length);
                for (int i = 0; i <= row.length - 1; i++) {
                    rowkeyList.add(row[i]);
                }
                if (!rowkeyList.isEmpty()) {
                    // Sources are sorted so that the copies keep the entry's own order whatever
                    // order the caller passed the indexes in.
                    Collections.sort(rowkeyList);
                }
                List<Integer> filterRowKeys = filterSortByRowKeys(entryKey, rowkeyList);
                for (int i = 0; i < filterRowKeys.size(); i++) {
                    DynamicObject oldRow = getEntryEntity(entryKey, filterRowKeys.get(i).intValue());
                    newRow = getEntryEntity(entryKey, startRow + i);
                    setEntryCurrentRowIndex(entryKey, startRow + i);
                    copyEntityData(entryType, oldRow, newRow, startRow + i, isCopyLinkEntry, true);
                }
            } finally {
                // endInit sits in finally so the model leaves init mode even when a copy throws.
                endInit();
            }
            setEntryCurrentRowIndex(entryKey, currIndex);
            // A single after-add event covers all copies. It carries startRow and the insert flag
            // only when the copies were inserted rather than appended.
            if ((!isInitialized()) && (newRows.length > 0)) {
                AfterAddRowEventArgs args = pos != -1
                    ? new AfterAddRowEventArgs(prop, toRowDataEntity(newRows), startRow, true)
                    : new AfterAddRowEventArgs(prop, toRowDataEntity(newRows));
                this.modelEventProxy.fireAfterAddRow(args);
            }
            endCopy();
        }
    }

    /**
     * Single-row form of deleteEntryRows.
     */
    @KSMethod
    public void deleteEntryRow(String entryKey, int rowIndex) {
        deleteEntryRows(entryKey, new int[] {rowIndex});
    }

    /**
     * Deletes the given row indexes. A null or empty array does nothing. The array is sorted in
     * place, so the caller's array is reordered.
     */
    @KSMethod
    public void deleteEntryRows(String entryKey, int[] rows) {
        try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "deleteEntryRows")) {
            if (span.isRealtime()) {
                span.addTag("entrykey", entryKey);
                span.addLocaleTag("row", rows);
            }
            if ((rows == null) || (rows.length <= 0)) {
                return;
            }
            Arrays.sort(rows);
            // A cancelled before-delete event or a blocked tree deletion stops the call before any
            // row is removed.
            if (!beforeDeleteEntryRows(entryKey, rows)) {
                return;
            }
            if ((rows != null) && (rows.length > 0)) {
                this.cacheIsDirty = true;
            }
            // The previous row key is read before deleting, because deletion shifts the indexes it
            // depends on.
            int previousRowKey = getDelRowsPreviousRowKey(entryKey, rows);
            getRepository().deleteEntryRows(entryKey, rows);
            if (!isInitialized()) {
                this.modelEventProxy.fireAfterDeleteRow(
                    new AfterDeleteRowEventArgs((EntryProp)getProperty(entryKey), rows, previousRowKey));
            }
        }
    }

    /**
     * Returns false when a listener cancels the deletion. For tree entries it throws
     * KDBizException when a parent row would be deleted while its child rows remain.
     */
    private boolean beforeDeleteEntryRows(String entryKey, int[] rows) {
        EntryProp entryProp = getEntryProp(entryKey);
        if (!isInitialized()) {
            BeforeDeleteRowEventArgs eventArgs = new BeforeDeleteRowEventArgs(entryProp, rows);
            this.modelEventProxy.fireBeforeDeleteRow(eventArgs);
            if (eventArgs.isCancel()) {
                return false;
            }
        }
        if ((entryProp instanceof ITreeEntryProp)) {
            DynamicObjectCollection entryRows = getEntityEntity(entryKey);
            if (!TreeEntryProp.canDeleteTreeEntryRows(entryRows, rows)) {
                throw new KDBizException(ResManager.loadKDString("请先删除子行，再删除父行。",
                    "AbstractFormDataModel_6", BOS_ENTITY_CORE));
            }
        }
        return true;
    }

    /**
     * Moves a row up and returns how many positions it moved. A plain entry swaps the row with the
     * one above and returns 1; a tree entry delegates to moveTreeEntryRowUp.
     */
    @KSMethod
    public int moveEntryRowUp(String entryKey, int index) {
        try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "moveEntryRowUp")) {
            if (span.isRealtime()) {
                span.addTag("entrykey", entryKey);
                span.addTag("index", String.valueOf(index));
            }
            EntryProp entryProp = (EntryProp)getProperty(entryKey);
            int swapPostion = index - 1;
            int step = 0;
            if (entryProp instanceof ITreeEntryProp) {
                step = moveTreeEntryRowUp(entryProp, index);
            } else {
                moveEntry(entryKey, index, swapPostion);
                step++;
            }
            return step;
        }
    }

    /**
     * Block move with no direction given.
     */
    @KSMethod
    public boolean togetherMoveEntryRow(String entryKey, int[] formIndexs, int toIndex) {
        return togetherMoveEntryRow(entryKey, formIndexs, toIndex, null);
    }

    @KSMethod
    public boolean togetherMoveEntryRow(String entryKey, int[] formIndexs, int toIndex, String direct) {
        try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "dragEntryRow")) {
            if (span.isRealtime()) {
                span.addTag("entrykey", entryKey);
                span.addTag("toIndex", String.valueOf(toIndex));
                span.addTag("direct", direct);
                span.addLocaleTag("formIndexs", formIndexs);
            }
            EntryProp entryProp = getEntryProp(entryKey);
            if ((formIndexs == null) || (formIndexs.length <= 0) || (toIndex < -1)) {
                return false;
            }
            // Sorting keeps the moved block in its original relative order. For tree entries, the
            // block is widened to include each selected row's child rows, so subtrees move as one.
            Arrays.sort(formIndexs);
            int[] allformIndexs = formIndexs;
            if ((entryProp instanceof ITreeEntryProp)) {
                DynamicObjectCollection entryRows = getEntityEntity(entryKey);
                allformIndexs = TreeEntryProp.getTreeEntrySubRowsByIndexs(entryRows, formIndexs);
            }
            if (!isInitialized()) {
                BeforeTogetherMoveEntryRowEventArgs eventArgs = new BeforeTogetherMoveEntryRowEventArgs(
                    (EntryProp)getProperty(entryKey), formIndexs, toIndex, direct);
                // The before event receives only the indexes the caller selected, while the
                // repository moves the widened set.
                this.modelEventProxy.fireBeforeTogetherMoveEntryRow(eventArgs);
                if (eventArgs.isCancel()) {
                    return false;
                }
            }
            getRepository().moveEntryBlockRows(entryProp, allformIndexs, toIndex, direct);
            BizDataEventArgs e = new BizDataEventArgs();
            e.setIsExecuteRule(true);
            if ((e.getIsExecuteRule()) && (!isInitialized())) {
                // The after event carries both index sets and the row count after the move, so
                // listeners can remap positions.
                AfterTogetherMoveEntryRowEventArgs eventArgs = new AfterTogetherMoveEntryRowEventArgs(
                    (EntryProp)getProperty(entryKey), formIndexs, toIndex, allformIndexs, getEntryRowCount(entryKey),
                    direct);
                this.modelEventProxy.fireAfterTogetherMoveEntryRow(eventArgs);
            }
            return true;
        }
    }

    /**
     * Only raises the drag event with the source, target and direction; this method does not
     * change any rows in the model itself.
     */
    @KSMethod
    public void dragRowGridToGrid(DragRowGridToGridEventArgs.FromDragRowInfo fromInfo,
        DragRowGridToGridEventArgs.ToDragRowInfo toInfo, String direct) {
        DragRowGridToGridEventArgs dragRowGridToGridEventArgs =
            new DragRowGridToGridEventArgs(fromInfo, toInfo, direct);
        this.modelEventProxy.fireDragRowGridToGrid(dragRowGridToGridEventArgs);
    }

	/*
	 * Moves entry rows up and down and writes field values for a form data model, for both flat and
	 * tree entries. A move checks the selection first. For tree entries it then finds the block formed
	 * by a node and its descendants, plus the neighbouring sibling, and hands the reordering to
	 * repository swaps or block moves. It then fires an after-move event through modelEventProxy.
	 * setValue resolves the target row object from current row indexes and either attaches a temporary
	 * change listener or, during initialization, fires an init property-change event while onSetValue
	 * is set. Tree rows are scanned on the assumption that each node is followed directly by its
	 * descendants.
	 */

	/**
	 * 向上移动1行（指定树形实体类型 ）
	 * 
	 * @param entryProp
	 * @param index
	 * @return
	 */
	private int moveTreeEntryRowUp(EntryProp entryProp, int index) {
		// Moves the tree row at index, with its descendants, above its previous sibling and
		// returns how many positions it moved.
		String entryKey = entryProp.getName(); // 分录标识

		boolean currentIsParent = false; // 当前行是否包含子节点

		int switchNextPos = index; // 上级节点的pos（同层） ，用于交换的位置
		int endPoint = index; // endPoint 当前与父节点关联数据的结束
		// 获取当前节点数据（移动节点）
		Object pid = getTreeEntryEntityRow(entryProp, index).get("pid");

		// 下一行存在时，判断当前节点是否有下级节点
		if (getTreeEntryEntityRow(entryProp, index + 1) != null) {
			Object thisId = getTreeEntryEntityRow(entryProp, index).get("id");
			if (thisId.equals(getTreeEntryEntityRow(entryProp, index + 1).get("pid"))) {
				currentIsParent = true;
			}
			// Descendants are gathered by growing a set of ids. Each following row whose pid is in
			// the set joins the block and adds its own id, so grandchildren are caught too, and
			// the first row outside the set ends the block at endPoint.
			if (currentIsParent) {
				Set<Object> parents = new HashSet<Object>();
				parents.add(thisId);
				endPoint = switchNextPos;
				DynamicObject endPointData = getTreeEntryEntityRow(entryProp, endPoint + 1);
				while (endPointData != null) {
					Object currentPid = endPointData.get("pid"); // 父节点记录的pid
					if (!parents.contains(currentPid)) {
						break;
					}
					parents.add(endPointData.get("id"));
					endPoint++;
					endPointData = getTreeEntryEntityRow(entryProp, endPoint + 1);
				}
			}
		}
		DynamicObject switchNextPosData;
		// Walks back to the nearest row with the same pid, the previous sibling. switchNextPos is
		// decremented before the test, so it stops on that sibling. Example: with rows A(pid 0),
		// A1(pid A), B(pid 0), B1(pid B), moving index 2 gives endPoint 3; row 1 is skipped and
		// row 0 matches, so switchNextPos is 0.
		switchNextPosData = getTreeEntryEntityRow(entryProp, switchNextPos - 1);
		while (switchNextPosData != null) {
			Object currentPid;
			switchNextPos--;
			currentPid = switchNextPosData.get("pid");
			if (pid.equals(currentPid)) {
				break;
			}
			switchNextPosData = getTreeEntryEntityRow(entryProp, switchNextPos - 1);
		}
		// 在这里进行数据迁移
		if (isTreeEntryRowBatchMove()) {
			moveTreeEntryRow(entryProp, index, endPoint - index + 1, switchNextPos);
		} else {
			oldMoveTreeEntryRow(entryKey, index, switchNextPos, endPoint);
		}
		// The step equals the sibling's distance above the moved row, 2 in the example.
		int step = index - switchNextPos;
		return step;
	}

	public DynamicObject getTreeEntryEntityRow(EntryProp entryProp, int index) {
		String entryKey = entryProp.getName(); // 分录标识
		DynamicObject dynObject = null;
		// Callers read a null result as "past the end" and use it to stop their scans.
		if (entryProp instanceof TreeEntryProp) {
			dynObject = getEntryEntity(entryKey, index);
		} else if (entryProp instanceof TreeSubEntryProp) {
			// A sub-entry row is read from the sub-entry collection of the parent entry's current
			// row. It is null when index is not below that collection's size.
			String parentName = entryProp.getParent().getName();
			int parentRowIndex = getEntryCurrentRowIndex(parentName);
			DynamicObject parentRow = getRepository().getEntryRow(parentName, parentRowIndex);
			DynamicObjectCollection subDynObjectCol = (DynamicObjectCollection) entryProp.getValueFast(parentRow);
			if (subDynObjectCol != null && index < subDynObjectCol.size()) {
				dynObject = getEntryRowEntity(entryKey, index, parentRowIndex);
			}

		} else {
			dynObject = getEntryEntity(entryKey, index);
		}
		return dynObject;
	}

	@KSMethod
	public void moveEntryRowsUp(String entryKey, int[] rowIndexs) {
		try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "moveEntryRowsUp")) {
			if (span.isRealtime()) {
				span.addTag("entrykey", entryKey);
				span.addTag("rowIndex", "[" + StringUtils.join(rowIndexs, ",") + "]");
			}

			// The caller's array is sorted in place. Moving rows in ascending order leaves the
			// indexes of rows still waiting to move unchanged.
			Arrays.sort(rowIndexs);
			if (isAllowMoveEntryUp(entryKey, rowIndexs)) {
				List<Integer> steps = new ArrayList<>(20);
				for (int i : rowIndexs) {
					int step = moveEntryRowUp(entryKey, i);
					steps.add(step);
				}
				BizDataEventArgs e = new BizDataEventArgs();
				e.setIsExecuteRule(true);
				// The event fires only if the whole selection passed the check and the model is
				// not initializing. It carries the sorted indexes and the per-row steps in the
				// same order.
				if (e.getIsExecuteRule() && !isInitialized()) {
					AfterMoveEntryEventArgs afterMoveEntryEventArgs = new AfterMoveEntryEventArgs(
							(EntryProp) getProperty(entryKey), rowIndexs, getEntryRowCount(entryKey));
					afterMoveEntryEventArgs.setSteps(steps);
					modelEventProxy.fireAfterMoveEntryUp(afterMoveEntryEventArgs);
				}
			}
		}
	}

	private boolean isAllowMoveEntryUp(String entryKey, int[] rowIndexs) {
		// An empty selection, or one that includes row 0, cannot move up.
		if (rowIndexs.length <= 0) {
			return false;
		}
		int minRow = Arrays.stream(rowIndexs).min().getAsInt();
		if (minRow <= 0) {
			return false;
		}
		boolean bAllowMoveEntryUp = true;
		EntryProp entryProp = (EntryProp) getProperty(entryKey);
		// Tree rows must all share the topmost row's pid. That row also may not sit directly below
		// its own parent, since a first child has no sibling above it. A pid whose string form is
		// "0" skips the parent check.
		if (entryProp instanceof ITreeEntryProp) {
			Object pid = getTreeEntryEntityRow(entryProp, minRow).get("pid");
			for (int i : rowIndexs) {
				if (!pid.equals(getTreeEntryEntityRow(entryProp, i).get("pid"))) {
					bAllowMoveEntryUp = false;
				}
			}
			if (!pid.toString().equals("0") && pid.equals(getTreeEntryEntityRow(entryProp, minRow - 1).getPkValue())) {
				bAllowMoveEntryUp = false;
			}
		}
		return bAllowMoveEntryUp;
	}

	@KSMethod
	public int moveEntryRowDown(String entryKey, int index) {
		try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "moveEntryRowDown")) {
			if (span.isRealtime()) {
				span.addTag("entrykey", entryKey);
				span.addTag("index", String.valueOf(index));
			}
			// A flat entry swaps index with index + 1 and reports step 1. A tree entry instead
			// lifts the next sibling's block above the current node.
			EntryProp entryProp = (EntryProp) getProperty(entryKey);
			// 分录 单级树形分录 同层下级节点
			int swapPostion = index + 1;
			// 取得 上级 需要 交换的 节点
			int switchNextPos = index;
			// 树形分录数据
			boolean currentIsParent = false; // 当前节点是否包含子节点
			boolean nextIsParent = false; // 下级节点是否包含子节点
			// 有需要移动的下级子节点
			int endPoint = index;
			// 单级树分录 节点移动
			if (entryProp instanceof ITreeEntryProp) {
				// 取得 当前子节点数据
				Object pid = getTreeEntryEntityRow(entryProp, index).get("pid");
				// 判断下级节点中是否包含子节点，与需要移动的节点是否在同一层级
				DynamicObject nextRowData = getTreeEntryEntityRow(entryProp, index + 1);
				// currentIsParent is set when the next row has a different pid. nextIsParent is
				// set when the row after that names the next row as its parent.
				if (nextRowData != null) {
					if (!pid.equals(nextRowData.get("pid"))) {
						currentIsParent = true;
					}
					// 下级节点ID
					Object nextId = nextRowData.get("id");
					if (getTreeEntryEntityRow(entryProp, index + 2) != null
							&& nextId.equals(getTreeEntryEntityRow(entryProp, index + 2).get("pid"))) {
						nextIsParent = true;
					}
				}
				// 找到需要移动的同级pos
				DynamicObject nextSwitchPosData = getTreeEntryEntityRow(entryProp, switchNextPos + 1);
				Object currentPid;
				Object thisId;
				// Scans forward for the first row with the same pid, the next sibling, and leaves
				// switchNextPos on it. Example: rows A(0), A1(A), B(0), B1(B), moving 0: row 1 is
				// skipped, and B at 2 matches. currentIsParent is true and B1's pid differs, so
				// B's descendants extend endPoint to 3.
				while (nextSwitchPosData != null) {
					currentPid = nextSwitchPosData.get("pid"); // 当前节点记录的pid
					thisId = nextSwitchPosData.get("id");
					switchNextPos++; // 下级节点的pos
					nextSwitchPosData = getTreeEntryEntityRow(entryProp, switchNextPos + 1);
					if (pid.equals(currentPid)) {
						swapPostion = switchNextPos;
						endPoint = switchNextPos;

						// 交换节点的下级节点存在
						if ((nextIsParent || currentIsParent) && nextSwitchPosData != null) {
							// 如果该节点的下一级节点和父节点相同则可以交换，否则不可以
							if (!currentPid.equals(nextSwitchPosData.get("pid"))) {
								// 更新交换的位置（交换节点的下级子节点，加上交换节点）
								Set<Object> parents = new HashSet<Object>();
								parents.add(thisId);
								endPoint = switchNextPos;
								DynamicObject endPointData = getTreeEntryEntityRow(entryProp, endPoint + 1);
								while (endPointData != null && parents.contains(endPointData.get("pid"))) {
									parents.add(endPointData.get("id"));
									endPoint++;
									endPointData = getTreeEntryEntityRow(entryProp, endPoint + 1);
								}
							}
						}
						break;
					}
				}
			}
			int step = 0;
			// Moving the sibling block switchNextPos..endPoint up to index pushes the current node
			// down by that block's length, which is returned as the step. In the example, from 2,
			// length 2, to 0 gives B, B1, A, A1 and step 2.
			if (entryProp instanceof ITreeEntryProp) {
				if (isTreeEntryRowBatchMove()) {
					moveTreeEntryRow(entryProp, switchNextPos, endPoint - switchNextPos + 1, index);
				} else {
					oldMoveTreeEntryRow(entryKey, switchNextPos, index, endPoint);
				}
				step = endPoint - switchNextPos + 1;
			} else {
				moveEntry(entryKey, index, swapPostion);
				step = step + 1;
			}
			return step;
		}
	}

	@KSMethod
	public void moveEntryRowsDown(String entryKey, int[] rowIndexs) {
		try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "moveEntryRowsDown")) {
			if (span.isRealtime()) {
				span.addTag("entrykey", entryKey);
				span.addTag("rowIndex", "[" + StringUtils.join(rowIndexs, ",") + "]");
			}

			Arrays.sort(rowIndexs);
			if (isAllowMoveEntryDown(entryKey, rowIndexs)) {
				List<Integer> steps = new ArrayList<>(20);
				// Rows are moved from the bottom up, so a move never shifts the indexes of
				// selected rows above it.
				for (int i = rowIndexs.length - 1; i >= 0; i--) {
					int step = moveEntryRowDown(entryKey, rowIndexs[i]);
					steps.add(step);
				}
				BizDataEventArgs e = new BizDataEventArgs();
				e.setIsExecuteRule(true);
				if (e.getIsExecuteRule() && !isInitialized()) {
					AfterMoveEntryEventArgs afterMoveEntryEventArgs = new AfterMoveEntryEventArgs(
							(EntryProp) getProperty(entryKey), rowIndexs, getEntryRowCount(entryKey));
					afterMoveEntryEventArgs.setSteps(steps);
					modelEventProxy.fireAfterMoveEntryDown(afterMoveEntryEventArgs);
				}
			}
		}
	}

	private boolean isAllowMoveEntryDown(String entryKey, int[] rowIndexs) {
		// An empty selection, or one that includes the last row, cannot move down.
		if (rowIndexs.length <= 0) {
			return false;
		}
		int maxRow = Arrays.stream(rowIndexs).max().getAsInt();
		int rowCount = getEntryRowCount(entryKey);
		if (maxRow >= rowCount - 1) {
			return false;
		}
		boolean bAllowMoveEntryDown = true;
		EntryProp entryProp = (EntryProp) getProperty(entryKey);
		// For tree entries, any later row with the same pid as the lowest selected row allows the
		// move. The scan does not stop at the end of that subtree. All selected rows must also
		// share that pid.
		if (entryProp instanceof ITreeEntryProp) {
			bAllowMoveEntryDown = false;
			Object pid = getTreeEntryEntityRow(entryProp, maxRow).get("pid");
			int j = 1;
			while (getTreeEntryEntityRow(entryProp, maxRow + j) != null) {
				if (pid.equals(getTreeEntryEntityRow(entryProp, maxRow + j).get("pid"))) {
					bAllowMoveEntryDown = true;
					break;
				}
				j++;
			}
			for (int i : rowIndexs) {
				if (!pid.equals(getTreeEntryEntityRow(entryProp, i).get("pid"))) {
					bAllowMoveEntryDown = false;
				}
			}
			return bAllowMoveEntryDown;
		}
		return bAllowMoveEntryDown;
	}

	void moveEntry(String entryKey, int from, int to) {
		getRepository().swapEntryRow(entryKey, from, to);
	}

	private void moveTreeEntryRow(EntryProp entryProp, int from, int len, int to) {
		getRepository().moveEntryBlockRows(entryProp, from, len, to);
	}

	/**
	 * Each outer pass carries the row at endPoint up to switchNextPos by adjacent swaps. Repeating
	 * this once per block row rotates the block so that it starts at switchNextPos; j only counts
	 * the passes. Example: index 2, switchNextPos 0, endPoint 3 on A, A1, B, B1 gives B1, A, A1, B
	 * and then B, B1, A, A1.
	 */
	private void oldMoveTreeEntryRow(String entryKey, int index, int switchNextPos, int endPoint) {
		// 移动 树形分录 移动节点 树形 结果层级
		for (int j = endPoint; j >= index; j--) {
			for (int i = endPoint; i > switchNextPos; i--) {
				moveEntry(entryKey, i, i - 1);
			}
		}
	}

	private boolean isTreeEntryRowBatchMove() {
		// The setting is read per tenant on every call. Only a value equal to "true", ignoring
		// case, chooses the block move; a missing value or any other value uses the swap path.
		String tenantId = RequestContext.get().getTenantId();
		String isBatchMove = SystemPropertyUtils.getProptyByTenant("datamodel.treeentry.batchmove", tenantId);
		if ("true".equalsIgnoreCase(isBatchMove)) {
			return true;
		}
		return false;
	}

	public void importEntry(String key, String uploadFile) {
	}

	@KSMethod
	public void setValue(String propName, Object value) {
		// Header fields keep -1 for both indexes. An entry field uses its entry's current row. A
		// sub-entry field also uses the parent entry's current row.
		int row = -1;
		int parentRow = -1;
		IDataEntityProperty prop = getProperty(propName);
		if (prop != null) {
			IDataEntityType pet = prop.getParent();
			if (pet instanceof SubEntryType) {
				row = getEntryCurrentRowIndex(pet.getName());
				parentRow = getEntryCurrentRowIndex(pet.getParent().getName());
			} else if (pet instanceof EntryType) {
				row = getEntryCurrentRowIndex(pet.getName());
			}
		}
		setValue(propName, value, row, parentRow);
	}

	@KSMethod
	public void setValue(String propName, Object value, int rowIndex) {
		// Only a sub-entry field needs a parent row, taken as the parent entry's current row;
		// otherwise -1 is passed.
		int parentRow = -1;
		IDataEntityProperty prop = getProperty(propName);
		if (prop != null) {
			IDataEntityType pet = prop.getParent();
			if (pet instanceof SubEntryType) {
				parentRow = getEntryCurrentRowIndex(pet.getParent().getName());
			}
		}
		setValue(propName, value, rowIndex, parentRow);
	}

	@KSMethod
	public void setValue(String propName, Object value, int rowIndex, int parentRowIndex) {
		try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "setValue", new EntityTraceHint(false))) {
			span.addTag("prop", propName);
			if (span.isRealtime()) {
				span.addTag("value", String.valueOf(value));
				span.addTag("rowIndex", String.valueOf(rowIndex));
				span.addTag("parentRowIndex", String.valueOf(parentRowIndex));
			}

			IDataEntityProperty prop = getProperty(propName);
			// An unknown property name is tagged on the span and then thrown as
			// IllegalArgumentException.
			if (prop == null) {
				IllegalArgumentException e = new IllegalArgumentException(
						String.format(ResManager.loadKDString("属性:%s不存在", "AbstractFormDataModel_7",
								BOS_ENTITY_CORE),
								propName));
				span.addLocaleTag("mainEntityType", this.getMainEntityType());
				span.throwException(e);
				throw e;
			}

			// The row object comes from the repository for this field's level, using the given row
			// and parent row.
			DynamicObject currentRowObj = getRepository().getDataEntityByField(prop, rowIndex, parentRowIndex);
			if (currentRowObj == null) {
				throwDataEntityIsNullException(prop, rowIndex, parentRowIndex);
				return;
			}
			if (!isInitialized()) {
				// The listener is removed afterwards only when this call added it, so a listener
				// already registered for the field stays in place.
				PropertyChangeListener listener = registerPropChangeListener(currentRowObj, rowIndex, prop);
				try {
					setValuePrivate(prop, currentRowObj, value);
				} finally {
					if (listener != null) {
						currentRowObj.removePropertyChangeListener(listener);
					}
				}
			} else { // 只处理初始化不触发OnPropertyChanged事件
				try {
					// During initialization the event is fired before the write, so handlers see
					// the old value from currentRowObj next to the new one.
					onSetValue = true;
					ChangeData[] changeData = new ChangeData[] {
							new ChangeData(rowIndex, currentRowObj, currentRowObj.get(prop), value) };
					PropertyChangedArgs args = new PropertyChangedArgs(prop, changeData);
					modelEventProxy.fireInitPopertyChanged(args);// 触发初始化属性改变监听
					setValuePrivate(prop, currentRowObj, value);
				} finally {
					onSetValue = false;
				}
			}
		}
	}

	@KSMethod
	public void setValue(IDataEntityProperty prop, DynamicObject dataEntity, Object value) {
		try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "setValue", new EntityTraceHint(false))) {
			if (prop == null) {
				IllegalArgumentException e = new IllegalArgumentException(ResManager.loadKDString("prop属性不能为空",
						"AbstractFormDataModel_9", BOS_ENTITY_CORE));
				span.throwException(e);
				throw e;
			}
			span.addTag("prop", prop.getName());

			if (span.isRealtime()) {
				span.addLocaleTag("dataEntity", dataEntity);
				span.addLocaleTag("value", value);
			}

			if (dataEntity == null) {
				IllegalArgumentException e = new IllegalArgumentException(ResManager.loadKDString("dataEntity属性不能为空",
						"AbstractFormDataModel_10", BOS_ENTITY_CORE));
				span.throwException(e);
				throw e;
			}

			if (!isInitialized()) {
				// Entry rows take their index from the 1-based seq field, so seq 3 gives row 2;
				// other levels use 0. The initialization branch reports -1 instead.
				int rowIndex = 0;
				if (prop.getParent() instanceof EntryType) {
					rowIndex = dataEntity.getInt(SEQ_FIELD_NAME) - 1;
				}
				PropertyChangeListener listener = registerPropChangeListener(dataEntity, rowIndex, prop);
				try {
					setValuePrivate(prop, dataEntity, value);
				} finally {
					if (listener != null) {
						dataEntity.removePropertyChangeListener(listener);
					}
				}
			} else { // 只处理初始化不触发OnPropertyChanged事件
				try {
					onSetValue = true;
					ChangeData[] changeData = new ChangeData[] {
							new ChangeData(-1, dataEntity, dataEntity.get(prop), value) };
					PropertyChangedArgs args = new PropertyChangedArgs(prop, changeData);
					modelEventProxy.fireInitPopertyChanged(args);// 触发初始化属性改变监听
					setValuePrivate(prop, dataEntity, value);
				} finally {
					onSetValue = false;
				}
			}
		}
	}

	/**
	 *
	 * @param dataEntity
	 * @param rowIndex
	 * @param prop
	 * @return PropertyChangeListener
	 * @Description 注册ModelPropertyChangeListener
	 */
	private PropertyChangeListener registerPropChangeListener(DynamicObject dataEntity, int rowIndex,
			IDataEntityProperty prop) {
		// Keeps at most one proxy listener per field name on the row object. When one already
		// exists, null is returned so the caller does not remove it.
		boolean exists = false;
		PropertyChangeListener[] listenerArr = dataEntity.getPropertyChangeListeners();
		for (PropertyChangeListener listener : listenerArr) {
			PropertyChangeListener inlistener = listener;
			if (inlistener instanceof PropertyChangeListenerProxy) {
				PropertyChangeListenerProxy propertyChangeListenerProxy = (PropertyChangeListenerProxy) inlistener;
				if (prop.getName().equals(propertyChangeListenerProxy.getPropertyName())) { // 同一个字段只保持一个监听
					exists = true;
					break;
				}
			}
		}
		if (!exists) { // 添加PropertyChangeListener
			// The proxy only forwards changes to this property, and it gives
			// ModelPropertyChangeListener the row index it was created with.
			PropertyChangeListener listener = new PropertyChangeListenerProxy(prop.getName(),
					new ModelPropertyChangeListener(rowIndex));
			dataEntity.addPropertyChangeListener(listener);
			return listener;
		}
		return null;
	}

    /*
     * Provides the shared base of a form data model: it reads and writes field values on dynamic
     * objects, looks up entry rows and tracks per-entry grid state, handing storage to an
     * IDataModelRepository and dirty tracking to a DirtyManager. Writes go through setValuePrivate or
     * setFieldValueForWebApi, which notify ModelPropertyChangeListener instances on the target object
     * before the value changes. Before the model is initialized, they also push each write onto
     * callManager and pop it afterwards. Reads resolve a property by lower-cased name, then ask the
     * repository for the row that holds it. Most public methods wrap their work in an EntityTracer
     * span that is always closed.
     */

    /**
     * Minimal concrete model built by getBasePropEditDataModel over the given object; it loads no
     * reference data because fillReferenceData does nothing.
     */
    private static class BasePropEditDataModel extends AbstractFormDataModel {

        public BasePropEditDataModel(MainEntityType dt, DynamicObject dataEntity) {
            super(dt);
            createNewData(dataEntity);
        }

        @Override
        public void fillReferenceData(Object[] objects, IDataEntityType dataEntityType) {
        }
    }

    /**
     * Writes one property of one object. Both prop and dataEntity must be non-null, and prop must
     * be a DynamicProperty, because of the cast below.
     */
    protected void setValuePrivate(IDataEntityProperty prop, DynamicObject dataEntity, Object value) {
        if (prop == null) {
            // The tracer records the exception, and the explicit throw that follows makes sure the
            // method always leaves here.
            IllegalArgumentException e = new IllegalArgumentException(ResManager.loadKDString("prop属性不能为空", "AbstractFormDataModel_9", BOS_ENTITY_CORE));
            EntityTracer.throwException(e);
            throw e;
        }
        if (dataEntity == null) {
            IllegalArgumentException e = new IllegalArgumentException(ResManager.loadKDString("dataEntity属性不能为空", "AbstractFormDataModel_10", BOS_ENTITY_CORE));
            EntityTracer.addLocaleTag("prop", prop.getName());
            EntityTracer.throwException(e);
            throw e;
        }
        SetValueCallInfo cellInfo = new SetValueCallInfo(dataEntity, (DynamicProperty) prop);
        // Once initialized, the short-circuit skips Push entirely, so callManager is used only
        // before initialization; before that, a false Push skips the listeners and the write.
        if (isInitialized() || callManager.Push(cellInfo)) {
            try {
                fireBeforePropertyChange(prop, dataEntity, value);
                // Field handles perform their own write and receive this model; any other property is
                // stored directly with setValueFast.
                if (prop instanceof IFieldHandle) {
                    ((IFieldHandle) prop).setFieldValue(this, dataEntity, value);
                } else {
                    prop.setValueFast(dataEntity, value);
                }
            } finally {
                // Pops only in the uninitialized case, which is the only case where Push was called
                // above.
                if (!isInitialized()) {
                    callManager.Pop();
                }
            }
        }
    }

    /**
     * Writes a value on behalf of the web API, passing checkImportable on to the field handle. The
     * tracing span exists only in realtime mode and is closed in the finally block.
     */
    public void setFieldValueForWebApi(IDataEntityProperty prop, DynamicObject dataEntity, Object value, boolean checkImportable) {
        EntityTraceSpan span = null;
        try {
            if (EntityTracer.isRealtime()) {
                span = EntityTracer.create(TRACETYPE_DATAMODEL, "setFieldValueForWebApi", new EntityTraceHint(false));
            }
            // Checked before tagging the span, because the tag below reads prop.getName().
            if (prop == null) {
                IllegalArgumentException e = new IllegalArgumentException(ResManager.loadKDString("prop属性不能为空", "AbstractFormDataModel_9", BOS_ENTITY_CORE));
                if (span != null) {
                    span.throwException(e);
                }
                throw e;
            }
            if (span != null) {
                span.addTag("prop", prop.getName());
                span.addLocaleTag("dataEntity", dataEntity);
                span.addLocaleTag("value", value);
                span.addLocaleTag("checkImportable", checkImportable);
            }
            if (dataEntity == null) {
                IllegalArgumentException e = new IllegalArgumentException(ResManager.loadKDString("dataEntity属性不能为空", "AbstractFormDataModel_10", BOS_ENTITY_CORE));
                if (span != null) {
                    span.throwException(e);
                }
                throw e;
            }
            // After initialization, the value goes straight to the field handle, with no listener
            // firing and no callManager bookkeeping. Properties that are not IFieldHandle receive
            // no write in either branch.
            if (isInitialized()) {
                if (prop instanceof IFieldHandle) {
                    ((IFieldHandle) prop).setFieldValueForWebApi(this, dataEntity, value, checkImportable);
                }
            } else {
                // Entry rows carry a 1-based "seq", so seq 3 gives rowIndex 2. Header properties
                // use row 0.
                int rowIndex = 0;
                if (prop.getParent() instanceof EntryType) {
                    rowIndex = dataEntity.getInt(SEQ_FIELD_NAME) - 1;
                }
                // The listener registered for this row and property is removed after the write,
                // whether or not Push allowed it.
                PropertyChangeListener listener = registerPropChangeListener(dataEntity, rowIndex, prop);
                SetValueCallInfo cellInfo = new SetValueCallInfo(dataEntity, (DynamicProperty) prop);
                try {
                    if (callManager.Push(cellInfo)) {
                        try {
                            fireBeforePropertyChange(prop, dataEntity, value);
                            if (prop instanceof IFieldHandle) {
                                ((IFieldHandle) prop).setFieldValueForWebApi(this, dataEntity, value, checkImportable);
                            }
                        } finally {
                            callManager.Pop();
                        }
                    }
                } finally {
                    if (listener != null) {
                        dataEntity.removePropertyChangeListener(listener);
                    }
                }
            }
        } finally {
            if (span != null) {
                span.close();
            }
        }
    }

    /**
     * Tells the ModelPropertyChangeListener instances attached to dataEntity about a coming
     * change, with the new value before it is stored. Each listener registered for a single
     * property is wrapped in a proxy: proxies for other property names are skipped and the
     * wrapped listener is unwrapped, so only listeners for this prop, or for all properties, are
     * told.
     */
    private void fireBeforePropertyChange(IDataEntityProperty prop, DynamicObject dataEntity, Object value) {
        PropertyChangeListener[] listenerArr = dataEntity.getPropertyChangeListeners();
        for (PropertyChangeListener propListener : listenerArr) {
            PropertyChangeListener inlistener = propListener;
            if (inlistener instanceof PropertyChangeListenerProxy) {
                PropertyChangeListenerProxy propertyChangeListenerProxy = (PropertyChangeListenerProxy) inlistener;
                if (!prop.getName().equals(propertyChangeListenerProxy.getPropertyName())) {
                    continue;
                }
                inlistener = propertyChangeListenerProxy.getListener();
            }
            if (inlistener instanceof ModelPropertyChangeListener) {
                ((ModelPropertyChangeListener) inlistener).beforePropertyChange(prop, dataEntity, value);
            }
        }
    }

    // Works out why no data entity was found for the property and throws a descriptive exception.
    private void throwDataEntityIsNullException(IDataEntityProperty prop, int rowIndex, int parentRowIndex) {
        // Every path throws. The checks go from the widest cause to the narrowest: no root entity,
        // then sub-entry problems, then entry index, then a generic localized message.
        if (getDataEntity() == null) {
            String msg = "model.dataEntity is null";
            EntityTracer.throwException(msg);
            throw new IllegalArgumentException(msg);
        }
        // For a sub-entry, the parent entry is the grandparent type. A missing parent row is
        // reported with the parent entry's row count.
        if (prop.getParent() instanceof SubEntryType) {
            String entryName = prop.getParent().getParent().getName();
            DynamicObject parentRow = getEntryEntity(entryName, parentRowIndex);
            EntityTracer.addLocaleTag("entrykey", entryName);
            EntityTracer.addLocaleTag("parentRowIndex", parentRowIndex);
            if (parentRow == null) {
                String msg = String.format("Index out of bounds: parent entry: %s, prop: %s, parentRowIndex: %s, size: %s", entryName, prop.getName(), parentRowIndex, getEntryRowCount(entryName));
                EntityTracer.throwException(msg);
                throw new IllegalArgumentException(msg);
            }
            DynamicObjectCollection subRows = parentRow.getDynamicObjectCollection(prop.getParent().getName());
            // For example, with 2 sub rows, a rowIndex of 2 or -1 is reported as out of bounds. An
            // in-range index means the repository returned null for valid indexes, which gets its
            // own message.
            if (rowIndex < 0 || rowIndex >= subRows.size()) {
                String msg = String.format("Index out of bounds: sub entry: %s, prop: %s, subRowIndex: %s, size: %s", prop.getParent().getName(), prop.getName(), rowIndex, subRows.size());
                EntityTracer.throwException(msg);
                throw new IllegalArgumentException(msg);
            }
            String msg = String.format("this.getRepository().getDataEntityByField(%s, %s, %s) exist error, get dataEntity is null.", prop.getName(), rowIndex, parentRowIndex);
            EntityTracer.throwException(msg);
            throw new IllegalArgumentException(msg);
        }
        // For a plain entry, the message includes the entry's current row count next to the
        // requested rowIndex.
        if (prop.getParent() instanceof EntryType) {
            String msg = String.format("Index out of bounds: entry: %s, prop: %s, rowIndex: %s, size: %s", prop.getParent().getName(), prop.getName(), rowIndex, getEntryRowCount(prop.getParent().getName()));
            EntityTracer.throwException(msg);
            throw new IllegalArgumentException(msg);
        }
        IllegalArgumentException e = new IllegalArgumentException(ResManager.loadKDString("赋值的实体为空", "AbstractFormDataModel_8", BOS_ENTITY_CORE));
        EntityTracer.throwException(e);
        throw e;
    }

    /**
     * Wraps the given type and object in a new BasePropEditDataModel, whose data is that object.
     */
    public IDataModel getBasePropEditDataModel(MainEntityType type, DynamicObject baseObj) {
        return new BasePropEditDataModel(type, baseObj);
    }

    /**
     * Reads a value at the current row: entry properties use their entry's current row index, and
     * header properties use -1.
     */
    @KSMethod
    public Object getValue(String propName) {
        IDataEntityProperty p = getProperty(propName);
        // An unknown name raises a KDException whose message is formatted with propName.
        if (p == null) {
            KDException e = new KDException(new ErrorCode("####", ResManager.loadKDString("属性:%s不存在", "AbstractFormDataModel_7", BOS_ENTITY_CORE)), new Object[]{propName});
            EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "getValue");
            Throwable error = null;
            // span.throwException records the error. If it throws itself, the catch rethrows and
            // the finally still closes the span; otherwise e is thrown after the block.
            try {
                span.addTag("prop", propName);
                span.addLocaleTag("mainEntityType", getMainEntityType());
                span.throwException(e);
            } catch (Throwable ex) {
                error = ex;
                throw ex;
            } finally {
                if (span != null) {
                    // A failure while closing after an error is attached as suppressed, so the
                    // first exception is the one that propagates.
                    if (error != null) {
                        try {
                            span.close();
                        } catch (Throwable closeError) {
                            error.addSuppressed(closeError);
                        }
                    } else {
                        span.close();
                    }
                }
            }
            throw e;
        }
        int row = -1;
        IDataEntityType pet = p.getParent();
        if (pet instanceof EntryType) {
            row = getEntryCurrentRowIndex(pet.getName());
        }
        return getValue(propName, row);
    }

    /**
     * Reads at rowIndex with parentRowIndex -1. Returns null when the repository finds no row for
     * the property.
     */
    @KSMethod
    public Object getValue(String propName, int rowIndex) {
        IDataEntityProperty p = getProperty(propName);
        DynamicObject row = getRepository().getDataEntityByField(p, rowIndex, -1);
        if (row != null) {
            return p.getValueFast(row);
        }
        return null;
    }

    /**
     * Same as the two-argument read, but for sub-entries, where parentRowIndex selects the parent
     * entry row.
     */
    @KSMethod
    public Object getValue(String propName, int rowIndex, int parentRowIndex) {
        IDataEntityProperty p = getProperty(propName);
        DynamicObject row = getRepository().getDataEntityByField(p, rowIndex, parentRowIndex);
        if (row != null) {
            return p.getValueFast(row);
        }
        return null;
    }

    @KSMethod
    public MainEntityType getDataEntityType() {
        return getMainEntityType();
    }

    /**
     * Fetches one entry row from the repository. The span is created only in realtime mode.
     */
    public DynamicObject getEntryEntity(String entryKey, int rowIndex) {
        EntityTraceSpan span = null;
        try {
            if (EntityTracer.isRealtime()) {
                span = EntityTracer.create(TRACETYPE_DATAMODEL, "getEntryEntity");
                span.addTag("entrykey", entryKey);
                span.addTag("rowIndex", String.valueOf(rowIndex));
            }
            return getRepository().getEntryRow(entryKey, rowIndex);
        } finally {
            if (span != null) {
                span.close();
            }
        }
    }

    /**
     * Delegates to getEntryEntity(entryKey), so in realtime mode its span wraps the inner method's
     * own span.
     */
    public DynamicObjectCollection getEntityEntity(String entryKey) {
        EntityTraceSpan span = null;
        try {
            if (EntityTracer.isRealtime()) {
                span = EntityTracer.create(TRACETYPE_DATAMODEL, "getEntityEntity");
                span.addTag("entrykey", entryKey);
            }
            return getEntryEntity(entryKey);
        } finally {
            if (span != null) {
                span.close();
            }
        }
    }

    /**
     * Creates the map on first use and stores it, so later calls for the same entry return the
     * same map and never null.
     */
    protected Map<String, Object> getEntryState(String entryKey) {
        Map<String, Object> entryState = (Map) this.entryStates.get(entryKey);
        if (entryState == null) {
            entryState = new HashMap<>();
            this.entryStates.put(entryKey, entryState);
        }
        return entryState;
    }

    /**
     * Delegates to the two-argument overload, which stores the row in the entry's state map.
     */
    public void setEntryCurrentRowIndex(String entryKey, int row, boolean sendClientAction) {
        setEntryCurrentRowIndex(entryKey, row);
    }

    @KSMethod
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        Map<String, Object> state = getEntryState(entryKey);
        if (state != null) {
            state.put("row", Integer.valueOf(row));
        }
    }

    /**
     * Replaces the whole state map for the entry, including any stored "row".
     */
    protected void setEntryGridState(String entryKey, Map<String, Object> state) {
        this.entryStates.put(entryKey, state);
    }

    /**
     * Subclasses must override this to load the entity from the cache; the base version always
     * throws.
     */
    protected DynamicObject loadFromCache() {
        throw new KDException("not implements");
    }

    /**
     * Persists the repository under pageId. Afterwards the model drops its entity and repository
     * references, unless onSetValue is true.
     */
    public void updateCache() {
        EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "updateCache");
        Throwable error = null;
        try {
            getRepository().updateCache(this.pageId);
            if (!this.onSetValue) {
                this.dataEntity = null;
                this.repository = null;
            }
        } catch (Throwable ex) {
            error = ex;
            throw ex;
        } finally {
            if (span != null) {
                if (error != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }
        }
    }

    /**
     * Hands the given entry collection to the repository's cache under pageId, inside an
     * always-closed span.
     */
    public void updateEntryCache(DynamicObjectCollection colls) {
        EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "updateEntryCache");
        Throwable error = null;
        try {
            getRepository().updateEntryCache(this.pageId, colls);
        } catch (Throwable ex) {
            error = ex;
            throw ex;
        } finally {
            if (span != null) {
                if (error != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }
        }
    }

    /**
     * With a null entryRow, the entry inserts a new row at row. Otherwise the given object is
     * inserted, which needs entrykey to resolve to an EntryProp.
     */
    @KSMethod
    public int createNewEntryRow(String entrykey, int row, DynamicObject entryRow) {
        EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "createNewEntryRow");
        Throwable error = null;
        try {
            if (span.isRealtime()) {
                span.addTag("entrykey", entrykey);
                span.addTag("row", String.valueOf(row));
                // The tag records only whether a row was supplied, not the object itself.
                span.addTag("entryRow", entryRow == null ? "null" : "DynamicObject");
            }
            if (entryRow == null) {
                return insertEntryRow(entrykey, row);
            }
            return insertEntryRow((EntryProp) getProperty(entrykey), row, entryRow);
        } catch (Throwable ex) {
            error = ex;
            throw ex;
        } finally {
            if (span != null) {
                if (error != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }
        }
    }

    /**
     * Lower-cases the name before lookup, so "BillNo" and "billno" find the same property. A null
     * name fails here.
     */
    @KSMethod
    public IDataEntityProperty getProperty(String name) {
        MainEntityType et = getMainEntityType();
        return et.findProperty(name.toLowerCase());
    }

    /**
     * Same repository lookup as getEntryEntity(String, int), but the span is always created and
     * only its tags depend on realtime mode.
     */
    @KSMethod
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "getEntryRowEntity");
        Throwable error = null;
        try {
            if (span.isRealtime()) {
                span.addTag("entrykey", entryKey);
                span.addTag("rowIndex", String.valueOf(rowIndex));
            }
            return getRepository().getEntryRow(entryKey, rowIndex);
        } catch (Throwable ex) {
            error = ex;
            throw ex;
        } finally {
            if (span != null) {
                if (error != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }
        }
    }

    /**
     * Sub-entry variant: parentRowIndex picks the parent entry row that holds the rows.
     */
    @KSMethod
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex, int parentRowIndex) {
        EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "getEntryRowEntity");
        Throwable error = null;
        try {
            if (span.isRealtime()) {
                span.addTag("entrykey", entryKey);
                span.addTag("rowIndex", String.valueOf(rowIndex));
                span.addTag("parentRowIndex", String.valueOf(parentRowIndex));
            }
            return getRepository().getEntryRow(entryKey, rowIndex, parentRowIndex);
        } catch (Throwable ex) {
            error = ex;
            throw ex;
        } finally {
            if (span != null) {
                if (error != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }
        }
    }

    /**
     * Returns the repository's whole row collection for the entry.
     */
    @KSMethod
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        EntityTraceSpan span = null;
        try {
            if (EntityTracer.isRealtime()) {
                span = EntityTracer.create(TRACETYPE_DATAMODEL, "getEntryEntity");
                span.addTag("entrykey", entryKey);
            }
            return getRepository().getEntry(entryKey);
        } finally {
            if (span != null) {
                span.close();
            }
        }
    }

    /**
     * Passes the start and end indexes to the repository unchanged, so their range rules are the
     * repository's.
     */
    @KSMethod
    public DynamicObject[] getEntryEntity(String entryKey, int startRowIndex, int endRowInex) {
        EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "getEntryEntity");
        Throwable error = null;
        try {
            if (span.isRealtime()) {
                span.addTag("entrykey", entryKey);
                span.addTag("startRowIndex", String.valueOf(startRowIndex));
                span.addTag("endRowInex", String.valueOf(endRowInex));
            }
            return getRepository().getEntry(entryKey, startRowIndex, endRowInex);
        } catch (Throwable ex) {
            error = ex;
            throw ex;
        } finally {
            if (span != null) {
                if (error != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }
        }
    }

    /**
     * Releases the repository first, then the dirty manager, and drops the manager reference, so
     * dirty-related calls cannot be used afterwards.
     */
    public void release() {
        EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "release");
        Throwable error = null;
        try {
            getRepository().release();
            this.dirtyManager.release();
            this.dirtyManager = null;
        } catch (Throwable ex) {
            error = ex;
            throw ex;
        } finally {
            if (span != null) {
                if (error != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }
        }
    }

    /**
     * Creating is left to subclasses; the base version always throws.
     */
    public void create() {
        throw new KDBizException(NOT_IMPLEMENTED_MESSAGE);
    }

    /**
     * Reference loading by key, key array or filters must be supplied by subclasses; these base
     * versions always throw.
     */
    public DynamicObject loadReferenceData(DynamicObjectType dt, Object pkValue) {
        throw new KDBizException(NOT_IMPLEMENTED_MESSAGE);
    }

    public Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType dt, Object[] pkValues) {
        throw new KDBizException(NOT_IMPLEMENTED_MESSAGE);
    }

    public Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType dt, List<QFilter> qFilters) {
        throw new KDBizException(NOT_IMPLEMENTED_MESSAGE);
    }

    /**
     * Both clearDirty overloads do nothing here.
     */
    public void clearDirty() {
    }

    public void clearDirty(String entityKey, int row) {
    }

    /**
     * Delegates to dirtyManager.
     */
    public boolean getDirty() {
        return this.dirtyManager.isDirty();
    }

    /**
     * Clears no-data rows through dirtyManager, inside an always-closed span.
     */
    public void clearNoDataRow() {
        EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "clearNoDataRow");
        Throwable error = null;
        try {
            this.dirtyManager.clearNoDataRow();
        } catch (Throwable ex) {
            error = ex;
            throw ex;
        } finally {
            if (span != null) {
                if (error != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }
        }
    }

    /**
     * Same as clearNoDataRow, but passes true to the dirty manager's clean-up.
     */
    public void forceClearNoDataRow() {
        EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "forceClearNoDataRow");
        Throwable error = null;
        try {
            this.dirtyManager.clearNoDataRow(true);
        } catch (Throwable ex) {
            error = ex;
            throw ex;
        } finally {
            if (span != null) {
                if (error != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }
        }
    }

    /**
     * Combined values are not supported in the base model; this always throws.
     */
    public void setCombinedValue(String combinedKey, String valueKey, Object value, int row) {
        throw new KDBizException(NOT_IMPLEMENTED_MESSAGE);
    }

    /**
     * Returns the property itself when it is a BasedataProp. For a MulBasedataProp it returns the
     * base property it refers to, and for any other type null.
     */
    private BasedataProp getBasedataProp(IDataEntityProperty property) {
        BasedataProp basedataProp = null;
        if (property instanceof BasedataProp) {
            basedataProp = (BasedataProp) property;
        } else if (property instanceof MulBasedataProp) {
            basedataProp = (BasedataProp) ((MulBasedataProp) property).getRefBaseProp();
        }
        return basedataProp;
    }

    /**
     * Returns the property as a RefBillProp, or null for any other type.
     */
    private RefBillProp getRefBillProp(IDataEntityProperty property) {
        RefBillProp refBillProp = null;
        if (property instanceof RefBillProp) {
            refBillProp = (RefBillProp) property;
        }
        return refBillProp;
    }

    /**
     * Sets a field by its number with no parent row, shown as -1.
     */
    @KSMethod
    public void setItemValueByNumber(String key, String number, int row) {
        setItemValueByNumber(key, number, row, -1);
    }

    /**
     * Same as the three-argument overload, with filters passed on to the five-argument form.
     */
    @KSMethod
    public void setItemValueByNumber(String key, String number, int row, List<QFilter> qFilters) {
        setItemValueByNumber(key, number, row, -1, qFilters);
    }

    /**
     * Forwards to the five-argument overload with its boolean set to true.
     */
    @KSMethod
    public void setItemValueByNumber(String key, String number, int row, int parentRowIndex) {
        setItemValueByNumber(key, number, row, parentRowIndex, true);
    }

	/*
	 * Resolves reference fields (single basedata, multi-basedata and referenced bills) from a
	 * user-typed number or a primary key, loads the matching object, and writes it into the model.
	 * Key/row entry points find the owning entity with getRepository().getDataEntityByField(). The
	 * isShowApproved overloads build the default F7 filter list with FilterUtil. The filter-list
	 * overloads do the work: they fire the before-set event on modelEventProxy, merge its filters,
	 * query with loadReferenceDataBatch and call setValue. Every traced method opens an EntityTracer
	 * span and adds tags only when the span is realtime. modelEventProxy is dereferenced without a
	 * null check; the constructors assign it, and addService must not replace it with null before
	 * any of these methods or listener registrations run.
	 */

	/**
	 * Returns without touching the model when the field is neither basedata nor a referenced bill.
	 * When both lookups return a property, the basedata filter builder is the one used.
	 */
	@KSMethod
	public void setItemValueByNumber(String key, String number, int row, int parentRowIndex, boolean isShowApproved) {

		try (EntityTraceSpan span =
				EntityTracer.create(TRACETYPE_DATAMODEL, "setItemValueByNumber", new EntityTraceHint(false))) {
			if (span.isRealtime()) {
				span.addTag("key", key);
				span.addTag("number", number);
				span.addTag("row", String.valueOf(row));
				span.addTag("parentRowIndex", String.valueOf(parentRowIndex));
				span.addTag("isShowApproved", String.valueOf(isShowApproved));
			}

			IDataEntityProperty property = this.getProperty(key);
			BasedataProp basedataProp = getBasedataProp(property);
			RefBillProp refBillProp = getRefBillProp(property);

			if (basedataProp == null && refBillProp == null) {
				return;
			}

			// row and parentRowIndex pick which entry row (and which parent row for nested
			// entries) owns the field value.
			DynamicObject entity = this.getRepository().getDataEntityByField(property, row, parentRowIndex);
			if (basedataProp != null) {
				setItemValueByNumber(property, entity, number,
						FilterUtil.buildBaseDataF7QFilters(basedataProp, this, appId, basedataProp.getBaseEntityId(),
								new ArrayList<QFilter>(), permissionItem, isShowApproved));
			} else if (refBillProp != null) {
				setItemValueByNumber(property, entity, number,
						FilterUtil.buildRefBillF7QFilters(refBillProp, this, appId, refBillProp.getBillEntityId(),
								new ArrayList<QFilter>(), permissionItem, isShowApproved));
			}
		}
	}

	/**
	 * Unlike the isShowApproved variant, this overload does no field-type check before resolving
	 * the entity. The caller's qFilters list is passed on and gets appended to further down.
	 */
	@KSMethod
	public void setItemValueByNumber(String key, String number, int row, int parentRowIndex, List<QFilter> qFilters) {
		try (EntityTraceSpan span =
				EntityTracer.create(TRACETYPE_DATAMODEL, "setItemValueByNumber", new EntityTraceHint(false))) {
			if (span.isRealtime()) {
				span.addTag("key", key);
				span.addTag("number", number);
				span.addTag("row", String.valueOf(row));
				span.addTag("parentRowIndex", String.valueOf(parentRowIndex));
				span.addTag("qFilters", String.valueOf(qFilters));
			}

			IDataEntityProperty property = this.getProperty(key);
			DynamicObject entity = this.getRepository().getDataEntityByField(property, row, parentRowIndex);
			setItemValueByNumber(property, entity, number, qFilters);
		}
	}

	/**
	 * Defaults isShowApproved to true.
	 */
	public void setItemValueByNumber(IDataEntityProperty property, DynamicObject dataEntity, String number) {
		setItemValueByNumber(property, dataEntity, number, true);
	}

	public void setItemValueByNumber(IDataEntityProperty property, DynamicObject dataEntity, String number,
			boolean isShowApproved) {
		try (EntityTraceSpan span =
				EntityTracer.create(TRACETYPE_DATAMODEL, "setItemValueByNumber", new EntityTraceHint(false))) {
			if (span.isRealtime()) {
				span.addTag("prop", property == null ? "null" : property.getName());
				span.addTag("dataEntity", dataEntity == null ? "null" : dataEntity.getDataEntityType().getName());
				span.addTag("number", number);
				span.addTag("isShowApproved", String.valueOf(isShowApproved));
			}

			BasedataProp basedataProp = getBasedataProp(property);
			RefBillProp refBillProp = getRefBillProp(property);

			if (basedataProp == null && refBillProp == null) {
				return;
			}

			if (basedataProp != null) {
				setItemValueByNumber(property, dataEntity, number,
						FilterUtil.buildBaseDataF7QFilters(basedataProp, this, appId, basedataProp.getBaseEntityId(),
								new ArrayList<QFilter>(), permissionItem, isShowApproved));
			} else if (refBillProp != null) {
				setItemValueByNumber(property, dataEntity, number,
						FilterUtil.buildRefBillF7QFilters(refBillProp, this, appId, refBillProp.getBillEntityId(),
								new ArrayList<QFilter>(), permissionItem, isShowApproved));
			}
		}
	}

	/**
	 * Core lookup by number. qFilters is mutated in place: event filters and the number or
	 * search-key filters are added to the caller's list, so a reused list keeps growing.
	 */
	public void setItemValueByNumber(IDataEntityProperty property, DynamicObject dataEntity, String number,
			List<QFilter> qFilters) {
		try (EntityTraceSpan span =
				EntityTracer.create(TRACETYPE_DATAMODEL, "setItemValueByNumber", new EntityTraceHint(false))) {
			if (span.isRealtime()) {
				span.addTag("prop", property == null ? "null" : property.getName());
				span.addTag("dataEntity", dataEntity == null ? "null" : dataEntity.getDataEntityType().getName());
				span.addTag("number", number);
				span.addTag("qFilters", String.valueOf(qFilters));
			}

			// A blank number clears the field. This happens before the reference-type check, so
			// setValue(null) runs even for a field that is not basedata or refbill.
			if (StringUtils.isBlank(number)) {
				setValue(property, dataEntity, null);
				return;
			}

			BasedataProp basedataProp = getBasedataProp(property);
			RefBillProp refBillProp = getRefBillProp(property);

			if (basedataProp == null && refBillProp == null) {
				return;
			}

			// Listeners may add filters, or set a search key and search args that replace matching
			// by number alone. Their filters are merged into qFilters before the type-specific
			// filters are added.
			BeforeSetItemValueEventArgs e = new BeforeSetItemValueEventArgs(property, dataEntity, number);
			modelEventProxy.fireBeforeSetItemValueByNumber(e);
			qFilters.addAll(e.getQFilters());

			// Referenced-bill branch. It runs only when the property resolves to a RefBillProp and
			// not to a BasedataProp.
			if (basedataProp == null) {
				if (refBillProp != null) {
					BillEntityType billEntityType = (BillEntityType) refBillProp.getComplexType(dataEntity);
					// With a search key and args, a row matches when its search-key value is in
					// the args or its bill number equals the number. For example, key "code", args
					// ["X1"] and number "B001" match either condition.
					if (StringUtils.isNotBlank(e.getSearchKey()) && e.getSearchArgs() != null) {
						QFilter searchKeyFilter = new QFilter(e.getSearchKey(), "in", e.getSearchArgs());
						if (StringUtils.isNotBlank(billEntityType.getBillNo())) {
							qFilters.add(searchKeyFilter.or(new QFilter(billEntityType.getBillNo(), "=", number)));
						} else {
							qFilters.add(searchKeyFilter);
						}
					} else {
						if (StringUtils.isNotBlank(billEntityType.getBillNo())) {
							qFilters.add(new QFilter(billEntityType.getBillNo(), "=", number));
						}
					}
					// This step runs only when the bill type declares a bill-number field. It is
					// checked against the bill's table fields, and the display name (or the
					// property name when there is none) is passed for reporting.
					if (StringUtils.isNotBlank(billEntityType.getBillNo())) {
						String refBillDisplayName =
								refBillProp.getDisplayName() == null ? refBillProp.getName()
										: refBillProp.getDisplayName().toString();
						RefBillDataSearchHelper.checkRefBillIsExistTableFields(billEntityType, refBillDisplayName,
								billEntityType.getBillNo());
					}

					// If no filter exists at all, nothing is queried and the field is cleared.
					Map<Object, DynamicObject> billData = null;
					if (!qFilters.isEmpty()) {
						billData = loadReferenceDataBatch(billEntityType, qFilters);
					}
					if (billData != null && billData.size() > 0) {
						// Only the first value of the returned map is stored, even when several
						// bills match.
						this.setValue(refBillProp, dataEntity, billData.values().iterator().next());
					} else {
						this.setValue(refBillProp, dataEntity, null);
					}
				}
				return;
			} else if (property instanceof BasedataProp) {
				BasedataEntityType basedataEntityType = (BasedataEntityType) basedataProp.getComplexType(dataEntity);
				// If no basedata type can be resolved for this entity, the method returns and the
				// current value is kept.
				if (basedataEntityType == null) {
					return;
				}

				if (StringUtils.isNotBlank(e.getSearchKey()) && e.getSearchArgs() != null) {
					QFilter searchKeyFilter = new QFilter(e.getSearchKey(), "in", e.getSearchArgs());
					if (StringUtils.isNotBlank(basedataEntityType.getSearchNumberKey())) {
						qFilters.add(searchKeyFilter
								.or(new QFilter(basedataEntityType.getSearchNumberKey(), "=", number)));
					} else {
						qFilters.add(searchKeyFilter);
					}
				} else {
					if (StringUtils.isNotBlank(basedataEntityType.getSearchNumberKey())) {
						qFilters.add(new QFilter(basedataEntityType.getSearchNumberKey(), "=", number));
					}
				}

				// Unlike the bill branch, an empty filter list here leaves the existing value
				// untouched instead of clearing it.
				if (qFilters.isEmpty()) {
					return;
				}

				// For ItemClassProp the target type is resolved per data entity with
				// getComplexType. Other basedata props use their declared dynamic complex type.
				Map<Object, DynamicObject> basedata = loadReferenceDataBatch(
						basedataProp instanceof ItemClassProp
								? (DynamicObjectType) ((ItemClassProp) basedataProp).getComplexType(dataEntity)
								: basedataProp.getDynamicComplexPropertyType(),
						qFilters);
				if (basedata.size() > 0) {
					this.setValue(basedataProp, dataEntity, basedata.values().iterator().next());
				} else {
					this.setValue(basedataProp, dataEntity, null);
				}
				return;
			} else if (property instanceof MulBasedataProp) {
				BasedataEntityType basedataEntityType =
						(BasedataEntityType) basedataProp.getDynamicComplexPropertyType();
				// Several numbers may be given at once, separated by comma, ASCII semicolon or
				// full-width semicolon. For example, "A01,A02;A03" becomes ["A01","A02","A03"],
				// and the list is matched with an "in" filter.
				String[] numberArr = number.split(",|;|；");
				if (StringUtils.isNotBlank(e.getSearchKey()) && e.getSearchArgs() != null) {
					QFilter searchKeyFilter = new QFilter(e.getSearchKey(), "in", e.getSearchArgs());
					if (StringUtils.isNotBlank(basedataEntityType.getSearchNumberKey())) {
						qFilters.add(
								searchKeyFilter.or(new QFilter(basedataEntityType.getSearchNumberKey(), "in", numberArr)));
					} else {
						qFilters.add(searchKeyFilter);
					}
				} else {
					if (StringUtils.isNotBlank(basedataEntityType.getSearchNumberKey())) {
						qFilters.add(new QFilter(basedataEntityType.getSearchNumberKey(), "in", numberArr));
					}
				}

				// With no filters, the multi-basedata value is left unchanged.
				if (!qFilters.isEmpty()) {
					Map<Object, DynamicObject> basedata = loadReferenceDataBatch(basedataEntityType, qFilters);

					// Results are reordered to follow the input order. Ordering uses the event's
					// search key and args when given, and otherwise the search-number key and the
					// split numbers.
					String searchKey = StringUtils.isNotBlank(e.getSearchKey()) ? e.getSearchKey()
							: basedataEntityType.getSearchNumberKey();
					numberArr = e.getSearchArgs() != null ? e.getSearchArgs() : numberArr;

					Map<Object, DynamicObject> sortBaseData =
							sortBaseDataBySelectionOrder(basedata, basedataEntityType, numberArr, searchKey);
					this.setValue(property, dataEntity, sortBaseData);
				}
			} else {
				// A BasedataProp result whose property is neither BasedataProp nor MulBasedataProp
				// is ignored.
				return;
			}
		}
	}

	/**
	 * 服务端不支持该api！！
	 * 
	 * @param key
	 * @param numbers
	 * @param startRow
	 * @KSMethod bill_number:编码
	 * @KSMethod_param key:String:属性标识
	 * @KSMethod_param numbers:String[]:编码
	 * @KSMethod_param startRow:int:开始行
	 *                服务控件事件不支持该方法！！！！
	 */

	@KSMethod
	public void setItemValueByNumbers(String key, String[] numbers, int startRow) {
		throw new KDBizException(NOT_IMPLEMENTED_MESSAGE);
	}

	/**
	 * @param key
	 * @param number
	 * @KSMethod bill_number:编码
	 * @KSMethod_param key:String:属性标识
	 * @KSMethod_param number:String:编码
	 */
	public void setItemValueByNumber(String key, String number) {
		// Delegates with row -1.
		setItemValueByNumber(key, number, -1);
	}
	
	/**
	 * Uses -1 for both row and parentRowIndex.
	 */
	public void setItemValueByID(String key, Object id) {
		setItemValueByID(key, id, -1, -1);
	}

	@KSMethod
	public void setItemValueByID(String key, Object id, int row) {
		setItemValueByID(key, id, row, -1);
	}

	@KSMethod
	public void setItemValueByID(String key, Object id, int row, List<QFilter> qFilters) {
		setItemValueByID(key, id, row, -1, qFilters);
	}

	/**
	 * Same reference-type gate as the by-number variant. No entity is resolved for other field
	 * types.
	 */
	@KSMethod
	public void setItemValueByID(String key, Object id, int row, int parentRowIndex) {

		try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "setItemValueByID", new EntityTraceHint(false))) {
			if (span.isRealtime()) {
				span.addTag("key", key);
				span.addTag("id", String.valueOf(id));
				span.addTag("row", String.valueOf(row));
				span.addTag("parentRowIndex", String.valueOf(parentRowIndex));
			}

			IDataEntityProperty property = this.getProperty(key);
			BasedataProp basedataProp = getBasedataProp(property);
			RefBillProp refBillProp = getRefBillProp(property);

			if (basedataProp == null && refBillProp == null) {
				return;
			}

			DynamicObject entity = this.getRepository().getDataEntityByField(property, row, parentRowIndex);
			setItemValueByID(property, entity, id);
		}
	}

	/**
	 * The caller's qFilters list is forwarded and later has the primary-key filter appended to it.
	 */
	@KSMethod
	public void setItemValueByID(String key, Object id, int row, int parentRowIndex, List<QFilter> qFilters) {
		try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "setItemValueByID", new EntityTraceHint(false))) {
			if (span.isRealtime()) {
				span.addTag("key", key);
				span.addTag("id", String.valueOf(id));
				span.addTag("row", String.valueOf(row));
				span.addTag("parentRowIndex", String.valueOf(parentRowIndex));
				span.addTag("qFilters", String.valueOf(qFilters));
			}

			IDataEntityProperty property = this.getProperty(key);
			DynamicObject entity = this.getRepository().getDataEntityByField(property, row, parentRowIndex);
			setItemValueByID(property, entity, id, qFilters);
		}
	}

	/**
	 * Defaults isShowApproved to true.
	 */
	public void setItemValueByID(IDataEntityProperty property, DynamicObject dataEntity, Object id) {
		setItemValueByID(property, dataEntity, id, true);
	}

	public void setItemValueByID(IDataEntityProperty property, DynamicObject dataEntity, Object id,
			boolean isShowApproved) {
		try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "setItemValueByID", new EntityTraceHint(false))) {
			if (span.isRealtime()) {
				span.addTag("prop", property == null ? "null" : property.getName());
				span.addTag("dataEntity", dataEntity == null ? "null" : dataEntity.getDataEntityType().getName());
				span.addTag("id", String.valueOf(id));
				span.addTag("isShowApproved", String.valueOf(isShowApproved));
			}

			BasedataProp basedataProp = getBasedataProp(property);
			RefBillProp refBillProp = getRefBillProp(property);

			if (basedataProp == null && refBillProp == null) {
				return;
			}

			if (basedataProp != null) {
				setItemValueByID(property, dataEntity, id,
						FilterUtil.buildBaseDataF7QFilters(basedataProp, this, appId, basedataProp.getBaseEntityId(),
								new ArrayList<QFilter>(), permissionItem, isShowApproved));
			} else if (refBillProp != null) {
				setItemValueByID(property, dataEntity, id,
						FilterUtil.buildRefBillF7QFilters(refBillProp, this, appId, refBillProp.getBillEntityId(),
								new ArrayList<QFilter>(), permissionItem, isShowApproved));
			}
		}
	}

	/**
	 * Core lookup by primary key. As with the by-number path, qFilters is mutated in place.
	 */
	public void setItemValueByID(IDataEntityProperty property, DynamicObject dataEntity, Object id,
			List<QFilter> qFilters) {
		try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "setItemValueByID", new EntityTraceHint(false))) {
			if (span.isRealtime()) {
				span.addTag("prop", property == null ? "null" : property.getName());
				span.addTag("dataEntity", dataEntity == null ? "null" : dataEntity.getDataEntityType().getName());
				span.addTag("id", String.valueOf(id));
				span.addTag("qFilters", String.valueOf(qFilters));
			}

			// A null id returns without changing the field. A blank number, by contrast, clears
			// it.
			if (id == null) {
				return;
			}

			BasedataProp basedataProp = getBasedataProp(property);
			RefBillProp refBillProp = getRefBillProp(property);

			if (basedataProp == null && refBillProp == null) {
				return;
			}

			// The same before-set-by-number event is fired, with the id as its value, so listeners
			// can add filters here too.
			BeforeSetItemValueEventArgs e = new BeforeSetItemValueEventArgs(property, dataEntity, id);
			modelEventProxy.fireBeforeSetItemValueByNumber(e);
			qFilters.addAll(e.getQFilters());

			if (basedataProp != null) {
				Object newid = id;
				if (property instanceof BasedataProp) {
					DynamicObjectType dt = (DynamicObjectType) basedataProp.getComplexType(dataEntity);
					if (dt == null) {
						return;
					}
					// The id is converted to the key's declared type when its class differs. For
					// example, the String "100" against a Long key becomes 100L.
					if (dt.getPrimaryKey() != null && id.getClass() != dt.getPrimaryKey().getPropertyType()) {
						newid = ConvertUtils.convert(id, dt.getPrimaryKey().getPropertyType());
					}
					Map<Object, DynamicObject> basedata = null;
					// Without filters, the object is loaded directly by primary key. Otherwise an
					// equality filter on the key is added so that the permission and event filters
					// still apply.
					if (qFilters.isEmpty()) {
						basedata = loadReferenceDataBatch(dt, new Object[] { newid });
					} else {
						qFilters.add(new QFilter(dt.getPrimaryKey().getName(), "=", newid));
						basedata = loadReferenceDataBatch(dt, qFilters);
					}
					if (basedata.size() > 0) {
						this.setValue(basedataProp, dataEntity, basedata.values().iterator().next());
					} else {
						this.setValue(basedataProp, dataEntity, null);
					}
				} else if (property instanceof MulBasedataProp) {
					BasedataEntityType basedataEntityType =
							(BasedataEntityType) basedataProp.getDynamicComplexPropertyType();
					// Several ids may be passed as one comma-separated value. For example, "1,2"
					// becomes ["1","2"].
					Object[] ids = id.toString().split(",");
					Object[] newIds = new Object[ids.length];
					// Split results are always Strings, so conversion happens whenever the key
					// type is not String. For example, ["1","2"] against a Long key becomes
					// [1L,2L].
					if (basedataEntityType.getPrimaryKey() != null
							&& ids[0].getClass() != basedataEntityType.getPrimaryKey().getPropertyType()) {
						for (int i = 0; i < newIds.length; i++) {
							newIds[i] = ConvertUtils.convert(ids[i], basedataEntityType.getPrimaryKey().getPropertyType());
						}
					} else {
						newIds = ids;
					}

					Map<Object, DynamicObject> basedata = null;
					if (qFilters.isEmpty()) {
						basedata = loadReferenceDataBatch(basedataEntityType, newIds);
					} else {
						// With filters present, an "in" filter on the primary key restricts the
						// filtered query to the requested ids.
						qFilters.add(new QFilter(basedataEntityType.getPrimaryKey().getName(), "in", newIds));
						basedata = loadReferenceDataBatch(basedataEntityType, qFilters);
					}
					if (basedata.size() > 0) {
						// The whole result map is stored as the multi-value.
						this.setValue(property, dataEntity, basedata);
					} else {
						this.setValue(property, dataEntity, null);
					}
				}
			} else if (refBillProp != null) {
				// Bill references get the same key-type conversion and the same choice between
				// loading by key and loading by filter as single basedata.
				Object newid = id;
				DynamicObjectType dt = (DynamicObjectType) refBillProp.getComplexType(dataEntity);
				if (dt.getPrimaryKey() != null && id.getClass() != dt.getPrimaryKey().getPropertyType()) {
					newid = ConvertUtils.convert(id, dt.getPrimaryKey().getPropertyType());
				}

				Map<Object, DynamicObject> billData = null;
				if (qFilters.isEmpty()) {
					billData = loadReferenceDataBatch(dt, new Object[] { newid });
				} else {
					qFilters.add(new QFilter(dt.getPrimaryKey().getName(), "=", newid));
					billData = loadReferenceDataBatch(dt, qFilters);
				}
				if (billData.size() > 0) {
					this.setValue(refBillProp, dataEntity, billData.values().iterator().next());
				} else {
					this.setValue(refBillProp, dataEntity, null);
				}
			}
		}
	}

	/**
	 * Registration is forwarded to modelEventProxy, which then dispatches events such as
	 * fireBeforeSetItemValueByNumber to these listeners.
	 */
	public void addDataModelListener(IDataModelListener l) {
		modelEventProxy.addDataModelListener(l);
	}

	public void addDataModelChangeListener(IDataModelChangeListener l) {
		modelEventProxy.addDataModelChangeListener(l);
	}

	public void addPluginManager(IPluginManager manager) {
		modelEventProxy.addPluginManager(manager);
	}

	/**
	 * Returns a constant and reads no stored setting.
	 */
	public String getCurrUserSetting(String key) {
		return "";
	}

	/**
	 * Stores nothing and always reports false.
	 */
	public boolean setCurrUserSetting(long userID, String key, String setting) {
		return false;
	}

	/**
	 * Always returns null.
	 */
	public Map<String, Object> getOrgbyYzjorgId(String yzjorgId) {
		return null;
	}

	/**
	 * Always returns null, whatever org is passed.
	 */
	public <T> Map<String, Object> getCompanyfromOrg(T org) {
		return null;
	}

	/*
	 * Maintains a form's entry rows through a repository: it appends rows at a chosen position, moves
	 * selected rows to the top or bottom, counts the rows below a row, reads per-entry paging info and
	 * batch-fills values down the following rows. Tree entries are handled specially: inserted rows
	 * take the selected row's "pid", and moves carry each row's descendants along via the
	 * TreeEntryProp helpers. Every row change goes to getRepository() first, then defaults and
	 * sub-entities are applied, and events are fired through modelEventProxy only when isInitialized()
	 * returns false. Base data maps can also be reordered to follow the order in which numbers were
	 * selected.
	 */

	@Override
	public int[] appendEntryRow(String entryKey, int row, int count) {
		// Each public operation runs inside a trace span closed by try-with-resources; detail tags
		// are added only when the span is realtime, and failures are recorded on the span before
		// the exception is thrown.
		try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "appendEntryRow")) {
			span.addTag("entrykey", entryKey);
			if (span.isRealtime()) {
				span.addTag("row", String.valueOf(row));
				span.addTag("count", String.valueOf(count));
			}
			if (StringUtils.isBlank(entryKey)) {
				span.throwException(getBlankEntryKeyMessage());
				throw new IllegalArgumentException(ResManager.loadKDString(getBlankEntryKeyMessage(), ABSTRACT_FORM_DATA_MODEL_2, BOS_ENTITY_CORE));
			}
			EntryProp entryProp = (EntryProp) getProperty(entryKey);
			if (entryProp == null) {
				span.addLocaleTag("mainEntityType", getMainEntityType());
				span.throwException(getNotEntryMessage());
				throw new IllegalArgumentException(ResManager.loadKDString(getNotEntryMessage(), ABSTRACT_FORM_DATA_MODEL_3, BOS_ENTITY_CORE));
			}

			// count empty rows of the entry's item type are built up front; with count 0 the array
			// is empty, nothing is inserted and an empty index array comes back.
			int position = row;
			DynamicObject newInsertObj[] = new DynamicObject[count];
			for (int i = 0; i < count; i++) {
				newInsertObj[i] = new DynamicObject(entryProp.getDynamicCollectionItemPropertyType());
			}

			// A tree entry with a selected row inside the range lets TreeEntryProp pick the slot,
			// and the new rows copy that row's pid so they become its siblings.
			if (entryProp instanceof ITreeEntryProp && position >= 0 && position < getEntryRowCount(entryKey)) {
				position = TreeEntryProp.getTreeEntryInsertPosition(this.getEntityEntity(entryKey), row);
				Object pid = getEntryEntity(entryKey, row).get("pid");
				for (int i = 0; i < count; i++) {
					newInsertObj[i].set("pid", pid);
				}
			} else {// 表单添加行只有树形分录才有可能添加有父节点的子行，其他分录使用的时候是在底部添加一行或者多行
				// Non-tree case traced: with 5 rows, row 2 gives position 3 (just below the
				// selected row) and row 7 gives 5 (the end); row -1 gives 0, so a negative row
				// inserts at the top.
				int rowCount = getEntryRowCount(entryKey);
				if (row < rowCount)
					position++;
				else
					position = rowCount;
			}
			// The private overload returns the indexes the rows finally occupy, which can differ
			// from the requested row.
			return appendEntryRow(entryProp, position, newInsertObj);
		}
	}

	@Override
	public int[] getEntryNextRows(String entryKey, int row, boolean includeSelf) {
		try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "getEntryNextRows")) {
			if (span.isRealtime()) {
				span.addTag("entrykey", entryKey);
				span.addTag("row", String.valueOf(row));
				span.addTag("includeSelf", String.valueOf(includeSelf));
			}
			// No tree check is made here, unlike getEntryNextRowCount: the rows are always worked
			// out by TreeEntryProp.
			DynamicObjectCollection entryRows = getEntityEntity(entryKey);
			return TreeEntryProp.getEntryNextRows(entryRows, row, includeSelf);
		}
	}

	@Override
	public int getEntryNextRowCount(String entryKey, int row) {
		try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "getEntryNextRowCount")) {
			span.addTag("entrykey", entryKey);
			if (span.isRealtime()) {
				span.addTag("row", String.valueOf(row));
			}
			if (StringUtils.isBlank(entryKey)) {
				span.throwException(getBlankEntryKeyMessage());
				throw new IllegalArgumentException(ResManager.loadKDString(getBlankEntryKeyMessage(), ABSTRACT_FORM_DATA_MODEL_2, BOS_ENTITY_CORE));
			}

			// Tree entries count through TreeEntryProp; flat entries count every row from row to
			// the end, so with 10 rows and row 3 the result is 7, which includes row 3 itself.
			EntryProp entryProp = (EntryProp) getProperty(entryKey);
			if (entryProp instanceof ITreeEntryProp) {
				DynamicObjectCollection entryRows = getEntityEntity(entryKey);
				return TreeEntryProp.getEntryNextRowCount(entryRows, row);
			} else {
				return getEntryRowCount(entryKey) - row;
			}
		}
	}

	/**
	 * Places the prepared rows at row and returns their final indexes, always consecutive from the
	 * insert index. Order matters: the size limit is checked before any row is touched, system
	 * fields are set before the rows enter the repository, and defaults and sub-entities are added
	 * only once the rows are in place, so they see their final index.
	 */
	private int[] appendEntryRow(EntryProp entryProp, int row, DynamicObject[] newInsertObjs) {
		try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "insertEntryRow")) {
			if (span.isRealtime()) {
				span.addTag("entrykey", entryProp.getName());
				span.addTag("row", String.valueOf(row));
				span.addTag("newInsertObjs", "DynamicObject[]");
			}

			int cRowCount = this.getEntryRowCount(entryProp.getName());

			boolean isInsert = true;
			int index = row;
			// A row at or beyond the current count turns this into a plain append: with 4 rows and
			// row 9, the new rows get indexes 4, 5 and so on.
			if (row >= cRowCount) {
				index = cRowCount;
				isInsert = false;
			}
			// 检查单据大小
			checkEntryRowsExceedLimit(entryProp.getName(), newInsertObjs.length);

			int[] position = new int[newInsertObjs.length];

			for (int i = 0; i < newInsertObjs.length; i++) {
				// 初始化等
				position[i] = index + i;
				initEntrySysFields(entryProp.getName(), newInsertObjs[i], position[i]);
			}

			// Appends go in as one batch; inserts go one row at a time at position[i], so each row
			// lands right after the previous one.
			if (!isInsert) {
				getRepository().addNewRows(entryProp.getName(), newInsertObjs);
			} else {
				for (int i = 0; i < newInsertObjs.length; i++) {
					getRepository().appendEntryRows(entryProp, position[i], new DynamicObject[] { newInsertObjs[i] });
				}
			}

			for (int i = 0; i < newInsertObjs.length; i++) {
				setDefaultValue(newInsertObjs[i], position[i]);
			}

			this.createDefaultSubEntity(entryProp.getName(), newInsertObjs);
			// The after-add-row event reports the first index and all new rows together, and is
			// skipped when isInitialized() returns true or nothing was added.
			if (!isInitialized() && newInsertObjs.length > 0) {
				modelEventProxy.fireAfterAddRow(new AfterAddRowEventArgs(entryProp, toRowDataEntity(newInsertObjs), index, true));
				for (int i = 0; i < newInsertObjs.length; i++) {
					dirtyManager.clearDirty(newInsertObjs[i]);
				}
			}
			return position;
		}
	}

	@Override
	public EntryInfo getEntryPageInfo(String entryKey) {
		IDataEntityProperty prop = getProperty(entryKey);
		EntryInfo entryInfo = null;
		// A sub-entry keeps its paging info on the parent entry's current row, so with no current
		// parent row (index below 0) none is found.
		if (prop instanceof SubEntryProp) {
			String parentName = prop.getParent().getName();
			int parentIndex = getEntryCurrentRowIndex(parentName);
			if (parentIndex >= 0) {
				DynamicObject parentRow = getEntryRowEntity(parentName, parentIndex);
				if (null != parentRow && parentRow.getDataEntityState().getEntryInfos() != null)
					entryInfo = parentRow.getDataEntityState().getEntryInfos().get(entryKey);
			}
		} else {
			if (getDataEntity().getDataEntityState().getEntryInfos() != null)
				entryInfo = getDataEntity().getDataEntityState().getEntryInfos().get(entryKey);
		}
		// Without stored paging info the whole entry is treated as one page: start 0, with both
		// row count and page size equal to the current row count.
		if (entryInfo == null) {
			entryInfo = new EntryInfo();
			entryInfo.setStartRowIndex(0);
			int entryRowCount = this.getEntryRowCount(entryKey);
			entryInfo.setRowCount(entryRowCount);
			entryInfo.setPageSize(entryRowCount);
		}
		return entryInfo;
	}

	@Override
	public void cacheExpireAfter(int timeout) {
		getRepository().cacheExpireAfter(timeout);
	}

	/**
	 * Reorders base data to follow numberArr, the selection order; returns null for an empty map,
	 * and the map itself for a single record or when both the search number key and searchKey are
	 * blank.
	 */
	private Map<Object, DynamicObject> sortBaseDataBySelectionOrder(Map<Object, DynamicObject> baseData, BasedataEntityType baseDataEntityType,
			String[] numberArr, String searchKey) {
		if (baseData.size() < 1) {
			return null;
		}

		String numberKey = baseDataEntityType.getSearchNumberKey();
		// 如果只查到一条记录,或者既没有searchid,也没有number时,直接返回原封不动的baseData
		if (baseData.size() == 1 || (StringUtils.isBlank(numberKey) && StringUtils.isBlank(searchKey))) {
			return baseData;
		}

		// 以number为key, 将这些baseDataList转化为map
		Map<String, DynamicObject> transferData = new HashMap<>(16);
		List<String> list = Arrays.asList(numberArr);

		// Each record is keyed by its searchKey value when that value is one of the selected
		// numbers, otherwise by its number key value; two records with the same key keep only the
		// later one.
		baseData.values().stream().forEach(dynamicObject -> {
			String searchKeyId = dynamicObject.getString(searchKey);
			if (!list.contains(searchKeyId)) {
				searchKeyId = dynamicObject.getString(numberKey);
			}
			transferData.put(searchKeyId, dynamicObject);
		});

		// 根据number遍历返回有序map
		Map<Object, DynamicObject> sortedBaseData = new LinkedHashMap<>(16);

		// Selected numbers come first, in numberArr order, and the rest follow: for numberArr
		// ["B","A"] and records A, B, C the result starts with B, then A, then C. The result is
		// keyed by primary key value.
		for (String id : numberArr) {
			if (transferData.containsKey(id)) {
				DynamicObject remove = transferData.remove(id);
				sortedBaseData.put(remove.getPkValue(), remove);
			}
		}

		// 按照原始数据查询出来的顺序加进去
		for (DynamicObject data : transferData.values()) {
			sortedBaseData.put(data.getPkValue(), data);
		}

		return sortedBaseData;
	}

	/**
	 * 给定一个基础资料裸数据列表(Map<Object,DynamicObject>)，按照这个变量提供的1个或者多个number的次序进行排序
	 * 
	 * @param baseData
	 *            基础资料裸数据列表
	 * @param baseDataEntityType
	 *            基础数据的动态表单类型
	 * @param number
	 *            用户选择的基础资料的编号
	 * @return 排序后的内容
	 */
	@Deprecated
	public Map<Object, DynamicObject> sortBaseDataBySelectionOrder(Map<Object, DynamicObject> baseData, BasedataEntityType baseDataEntityType, String number) {
		// Keys records by their number property; when a master id property is named and its type
		// is 2, the number is read instead through the path masterid property name, dot, the
		// referenced type's number property. A blank key returns the input unchanged.
		Map<String, DynamicObject> transferData = new HashMap<>(16);
		String numberKey = baseDataEntityType.getNumberProperty();
		if (StringUtils.isNotBlank(baseDataEntityType.getMasteridPropName()) && baseDataEntityType.getMasteridType() == 2) {
			IDataEntityProperty masteridProp = baseDataEntityType.findProperty(baseDataEntityType.getMasteridPropName());
			RefEntityType refDBType = (RefEntityType) ((MasterBasedataProp) masteridProp).getComplexType();
			numberKey = String.format("%s.%s", baseDataEntityType.getMasteridPropName(), refDBType.getNumberProperty());
		}
		// 获得改对象的编码属性，没获得直接返回
		if (StringUtils.isBlank(numberKey)) {
			return baseData;
		}

		for (DynamicObject dynamicObject : baseData.values()) {
			String numberId = dynamicObject.getString(numberKey);
			transferData.put(numberId, dynamicObject);
		}

		// 根据number遍历返回有序map
		Map<Object, DynamicObject> sortedBaseData = new LinkedHashMap<>(16);

		// number may list several numbers separated by ",", ";" or the full-width "；"; for "B;A"
		// the result holds B and then A, and any record whose number is not listed is dropped,
		// unlike in the private overload.
		for (String id : number.split(",|;|；")) {
			if (transferData.containsKey(id)) {
				sortedBaseData.put(transferData.get(id).getPkValue(), transferData.get(id));
			}
		}
		return sortedBaseData;
	}

	@KSMethod
	@Override
	public void setEntryRowTop(String entryKey, int[] rowIndexs) {
		try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "setEntryRowTop")) {
			if (span.isRealtime()) {
				span.addTag("entrykey", entryKey);
				span.addTag("rowIndex", "[" + StringUtils.join(new Serializable[] { rowIndexs, "," }) + "]");
			}

			EntryProp entryProp = getEntryProp(entryKey);

			List<Integer> steps = new ArrayList<>(rowIndexs.length);

			// For a tree entry the moved set grows to include each selected row's sub rows, and
			// each step is the selected row's index minus its place in that set: row 5 at the head
			// of the set gives step 5. For flat entries steps stays empty.
			int[] allRowIndexs = rowIndexs;
			if (entryProp instanceof ITreeEntryProp) {
				// 判断需要删除的行有无其子行
				DynamicObjectCollection entryRows = getEntityEntity(entryKey);
				allRowIndexs = TreeEntryProp.getTreeEntrySubRowsByIndexs(entryRows, rowIndexs);
				List<Integer> allRowIndexList = new ArrayList<>(allRowIndexs.length);
				for (int i = 0; i < allRowIndexs.length; i++) {
					allRowIndexList.add(allRowIndexs[i]);
				}
				for (int i = 0; i < rowIndexs.length; i++) {
					int position = allRowIndexList.indexOf(rowIndexs[i]);
					if (position > -1) {
						steps.add(rowIndexs[i] - position);
					}
				}
			}

			// Rows are read before the delete, because deleting shifts the indexes of every row
			// after them.
			List<DynamicObject> moveEntry = new ArrayList<>(allRowIndexs.length);
			for (int rowIndex : allRowIndexs) {
				moveEntry.add(getRepository().getEntryRow(entryKey, rowIndex));
			}

			// 先删除行
			getRepository().deleteEntryRows(entryKey, allRowIndexs);

			// Reversing and then inserting each row at 0 keeps the collected order: rows [3, 5]
			// are inserted as 5 and then 3, leaving 3 first and 5 second.
			Collections.reverse(moveEntry);
			// 再把行添加到最顶
			for (DynamicObject entry : moveEntry) {
				getRepository().insertEntryRow(entryProp, 0, entry);
			}

			// The event gets the indexes as selected, not the expanded tree set, together with the
			// new row count.
			if (!isInitialized()) {
				AfterMoveEntryEventArgs afterMoveEntryEventArgs = new AfterMoveEntryEventArgs((EntryProp) getProperty(entryKey), rowIndexs,
						getEntryRowCount(entryKey));
				afterMoveEntryEventArgs.setSteps(steps);
				modelEventProxy.fireAfterSetEntryTop(afterMoveEntryEventArgs);
			}
		}
	}

	@KSMethod
	@Override
	public void setEntryRowBottom(String entryKey, int[] rowIndexs) {
		try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "setEntryRowBottom")) {
			if (span.isRealtime()) {
				span.addTag("entrykey", entryKey);
				span.addTag("rowIndex", "[" + StringUtils.join(new Serializable[] { rowIndexs, "," }) + "]");
			}
			EntryProp entryProp = getEntryProp(entryKey);
			// The count is taken before deleting, so the new seq values and the steps are measured
			// against the full entry.
			int entryRowCount = getRepository().getEntryRowCount(entryKey);
			List<DynamicObject> moveEntry = new ArrayList<>(rowIndexs.length);

			List<Integer> steps = new ArrayList<>(rowIndexs.length);

			int[] allRowIndexs = rowIndexs;
			if (entryProp instanceof ITreeEntryProp) {
				// 判断需要删除的行有无其子行
				DynamicObjectCollection entryRows = getEntityEntity(entryKey);
				allRowIndexs = TreeEntryProp.getTreeEntrySubRowsByIndexs(entryRows, rowIndexs);
				List<Integer> allRowIndexList = new ArrayList<>(allRowIndexs.length);
				for (int i = 0; i < allRowIndexs.length; i++) {
					allRowIndexList.add(allRowIndexs[i]);
				}

				// Each step is the distance moved down: with 10 rows, moving row 2 alone gives 10
				// - 1 + 0 - 2 = 7, landing at index 9.
				for (int i = 0; i < rowIndexs.length; i++) {
					int position = allRowIndexList.indexOf(rowIndexs[i]);
					if (position > -1) {
						steps.add(entryRowCount - allRowIndexs.length + position - rowIndexs[i]);
					}
				}
			}

			// Seq is renumbered to the last slots before the rows are re-added: moving 2 of 10
			// rows sets seq 9 and 10, in the order collected.
			for (int i = 0; i < allRowIndexs.length; i++) {
				DynamicObject entryRow = getRepository().getEntryRow(entryKey, allRowIndexs[i]);
				IDataEntityProperty dpSeq = ensureSeqField(entryRow);
				dpSeq.setValueFast(entryRow, entryRowCount - allRowIndexs.length + i + 1);
				moveEntry.add(entryRow);
			}
			// 先删除行
			getRepository().deleteEntryRows(entryKey, allRowIndexs);
			// The rows are read, deleted and then appended as one batch at the end.
			getRepository().addNewRows(entryKey, moveEntry.toArray(new DynamicObject[moveEntry.size()]));
			if (!isInitialized()) {
				AfterMoveEntryEventArgs afterMoveEntryEventArgs = new AfterMoveEntryEventArgs((EntryProp) getProperty(entryKey), rowIndexs,
						getEntryRowCount(entryKey));
				afterMoveEntryEventArgs.setSteps(steps);
				modelEventProxy.fireAfterSetEntryBottom(afterMoveEntryEventArgs);
			}
		}
	}

	@Override
	@KSMethod
	public void totalEntriesByCondition(String fieldKey, List<Tuple<BigDecimal, BigDecimal>> valueList) {
		// No totals are computed in this method; it only fires the event with the field key and
		// the value pairs.
		TotalEntriesEventArgs totalEntriesEventArgs = new TotalEntriesEventArgs(fieldKey, valueList);
		modelEventProxy.fireTotalEntries(totalEntriesEventArgs);
	}

	@KSMethod
	public int batchFillEntry(String entryKey, int currentRow, List<IDataEntityProperty> selProps, Object[] values, boolean batchFillNull) {
		// A default row predicate is set and replaced by another when batchFillNull is true; it is
		// read back from e for every cell after the event has fired, so a listener's replacement
		// takes effect.
		BeforeBatchFillEntryArgs e = new BeforeBatchFillEntryArgs();
		e.setPredicate(rowItem -> acceptEveryRow(rowItem));
		if (batchFillNull) {
			e.setPredicate(rowItem -> isTargetFieldEmpty(rowItem));
		}
		modelEventProxy.fireBeforeBatchFillEntry(e);
		// The fill ends at the filtered row count. In split-page mode it is capped at one page:
		// with the table cache at currentRow plus the page size, otherwise at the stored page's
		// start plus the page size, bounded by that page's row count.
		int endRowIndex = getFilterEntryRowCount(entryKey);
		if (this.getDataEntity().getDataEntityState().isSplitPage()) {
			if (useTableCache()) {
				endRowIndex = Math.min(endRowIndex, currentRow + getEntryPageSize());
			} else {
				EntryInfo entryInfo = this.getEntryPageInfo(entryKey);
				if (entryInfo != null && entryInfo.getRowCount() != null)
					endRowIndex = Math.min(entryInfo.getRowCount(), entryInfo.getStartRowIndex() + getEntryPageSize());
			}
		}
		// Filling starts from currentRow + 1.
		List<Integer> rowKeys = this.getFilterEntryRowKeys(entryKey, currentRow + 1, endRowIndex);
		List<IDataEntityProperty> flexProps = new ArrayList<>(6);
		List<Object> flexVals = new ArrayList<>(6);
		List<IDataEntityProperty> props = new ArrayList<>(6);
		List<Object> vals = new ArrayList<>(6);
		IDataEntityProperty selProp;
		// selProps and values are parallel: values[i] belongs to selProps.get(i). Properties owned
		// by a FlexEntityType are split off and filled separately.
		for (int i = 0; i < selProps.size(); i++) {
			selProp = selProps.get(i);
			IDataEntityType parent = selProp.getParent();
			if (parent instanceof FlexEntityType) {
				flexProps.add(selProp);
				flexVals.add(values[i]);
			} else {
				props.add(selProp);
				vals.add(values[i]);
			}
		}
		IDataEntityProperty[] selPropsArr = props.toArray(new IDataEntityProperty[] {});
		Object[] valuesArr = vals.toArray(new Object[] {});
		// Each remaining property is written through setValue, row by row, and only where the
		// predicate accepts the row item built for that property, value and row.
		for (Integer integer : rowKeys) {
			int row = integer;
			for (int j = 0; j < selPropsArr.length; j++) {
				selProp = selPropsArr[j];
				Object value = valuesArr[j];
				if (e.getPredicate().satisfy(BeforeBatchFillEntryArgs.build(selPropsArr[j], value, row))) {
					setValue(selProp.getName(), value, row);
				}
			}
		}
		batchFillEntry_flex(flexProps, flexVals, rowKeys);
		// The returned count is the number of rows considered, not the number of cells actually
		// written.
		return rowKeys.size();
	}

	/**
	 * Default row predicate of batchFillEntry: accepts every row, so each following row is filled.
	 */
	private boolean acceptEveryRow(BeforeBatchFillEntryArgs.RowItem rowItem) {
		return true;
	}

	/**
	 * Row predicate of batchFillEntry when batchFillNull is true: accepts a row only while the
	 * target field is empty there (null, a blank string, a numeric zero or an empty collection),
	 * so values already entered are kept.
	 */
	private boolean isTargetFieldEmpty(BeforeBatchFillEntryArgs.RowItem rowItem) {
		Object oldValue = getValue(rowItem.getProperty().getName(), rowItem.getRow());
		if (oldValue instanceof DynamicObjectCollection) {
			return ((DynamicObjectCollection) oldValue).isEmpty();
		}
		return oldValue == null || (oldValue instanceof String && StringUtils.isBlank((String) oldValue))
				|| (oldValue instanceof Number && ObjectCheckUtil.isDefaultValue(oldValue));
	}

    /*
     * Keeps a form's data entity and turns changes to its fields into model events, sending all entry
     * access through getRepository(). The batch flex fill walks each flex property and then each
     * requested row. It resolves the row's base data and checks that the base data uses the flex item.
     * It then merges the new item into the stored JSON value, saves a flex object and writes the
     * returned id back with setValue. The initValue overloads run setValue while the row entity is in
     * init mode, and the entry filter and sort helpers forward to the repository. The inner listener
     * turns property changes at a fixed row into PropertyChangedArgs, which it fires at once or queues
     * in propChangedContainer while that container is suspended.
     */

     /**
      * 批量填充单据体对应的弹性域字段
      * flexProps  弹性域字段属性
      * flexVals  弹性域字段值
      * rowKeys 填充行
      */
     private void batchFillEntry_flex(List<IDataEntityProperty> flexProps,List<Object>  flexVals,List<Integer>  rowKeys) {

         // flexVals is read by the same index i as flexProps, so the two lists must line up one to
         // one; every property is applied to all rowKeys.
         if(flexProps.isEmpty()){
             return;
         }
        for (int i=0;i<flexProps.size();i++){
            IDataEntityProperty selProp =flexProps.get(i);
            if (selProp==null||StringUtils.isEmpty(selProp.getName())){
                continue;
            }
            // The name is cut into flex key and item field by dropping its first two characters
            // and splitting on "__", e.g. "$$fk__f1" gives ["fk", "f1"]; getFlexObject rebuilds
            // names in this same form.
            String[] keys = selProp.getName().substring(2).split("__");
            // Names that do not split into exactly two parts are logged and skipped, and the
            // remaining properties are still processed.
            if(keys.length!=2){
                log.warn("selProp not flexProp,selProp.getName:{}",selProp.getName());
                continue;
            }

            String flexKey =keys[0];
            String flexField =keys[1];

            // The first part must name a FlexProp on the main entity type; anything else is
            // skipped without a log.
            IDataEntityProperty prop = getMainEntityType().findProperty(flexKey);
            if(prop instanceof FlexProp){
                 FlexProp flexProp = (FlexProp)prop;
                 // The flex property's base property must be a BasedataProp; its base entity id
                 // and flex property key feed the FlexService lookup below.
                 IDataEntityProperty baseProp =  getMainEntityType().findProperty(flexProp.getBasePropertyKey());
                 if(baseProp instanceof BasedataProp ){
                     String entityNumber  = ((BasedataProp)baseProp).getBaseEntityId();
                     String flexPropertyKey =  ((BasedataProp)baseProp).getFlexPropertyKey();
                     //获取对应弹性域字段
                     FlexProperty srcflexProperty = null;
                     List<FlexProperty> flexProperties=null ;
                     // The item is matched by flex field only inside selProp's own FlexEntityType;
                     // with any other parent srcflexProperty stays null and the property is
                     // skipped.
                     if (selProp.getParent() instanceof FlexEntityType){
                         flexProperties =  ((FlexEntityType)selProp.getParent()).getFlexProperties();
                         for (FlexProperty flexProperty :  flexProperties){
                             if(StringUtils.equals(flexField,flexProperty.getFlexField())){
                                 srcflexProperty=flexProperty;
                                 break;
                             }
                         }
                     }
                     if(srcflexProperty==null){
                         log.warn("srcflexProperty is null,selProp.getName:{},flexProperties ：{}",selProp.getName(),flexProperties);
                         continue;
                     }
                     //处理主数据类型

                     boolean isMasterTypeOher =false;
                     String  masterIdPropName = null;
                     // When the base data type has master id type 2, the lookup switches to the
                     // master base data type, and the row key is later read from the master id
                     // property; a blank flex property key there throws and aborts the whole
                     // batch.
                     if(((BasedataProp)baseProp).getComplexType() instanceof BasedataEntityType ){
                         BasedataEntityType bdType =  (BasedataEntityType)((BasedataProp)baseProp).getComplexType();
                         if(bdType.getMasteridType()==2){
                             MasterBasedataProp masterProp = (MasterBasedataProp)bdType.getProperty(bdType.getMasteridPropName());
                             if(masterProp!=null){
                                 BasedataEntityType  masterBDType =  (BasedataEntityType)masterProp.getComplexType();
                                 if (masterBDType!=null){
                                     isMasterTypeOher=true;
                                     masterIdPropName = bdType.getMasteridPropName();
                                     entityNumber=masterBDType.getName();
                                     flexPropertyKey=masterBDType.getFlexProperty();
                                     if(StringUtils.isBlank(flexPropertyKey)){
                                         throw new KDException(BosErrorCode.findPropertyFailed, String.format(ResManager.loadKDString("基础资料“%1$s（%2$s）”未定义弹性域属性。", "BasedataProp_0", "bos-entity-metadata"),   bdType.getDisplayName(), bdType.getName() ));
                                     }
                                         }
                             }
                         }
                     }
                     //遍历所有行
                     for(Integer row : rowKeys){
                         // Filled only when the row's base data yields a key; it is also passed to
                         // the flex entity type lookup below.
                         List<Long>  baseUseFlexProperties = null;

                         // A row whose base value is not a DynamicObject (e.g. empty) leaves
                         // isExist false, so that row is left unchanged.
                         Object baseVal = getValue(baseProp.getName(),row);
                         boolean isExist= false;
                        if(baseVal instanceof DynamicObject){

                            Object baseValPk = null;
                            if(isMasterTypeOher){
                                //主数据类型时，从主数据属性取主键
                                Object masterIdObj  = ((DynamicObject)baseVal).get(masterIdPropName);
                                if(masterIdObj instanceof DynamicObject) {
                                    baseValPk = ((DynamicObject) masterIdObj).getPkValue();
                                }
                            }else{
                                baseValPk = ((DynamicObject)baseVal).getPkValue();
                            }
                            // Rows without a base key are skipped, with only a debug log.
                            if(baseValPk==null){
                                log.debug("baseValPk is null. row:{},entityNumber:{},flexPropertyKey:{}",row,entityNumber,flexPropertyKey);
                                continue;
                            }
                             // The row is written only if its base data lists this flex item's id
                             // among the flex properties it uses.
                             baseUseFlexProperties = FlexService.getBaseUseFlexProperties(entityNumber, baseValPk,flexPropertyKey );
                            for( Long useFlexProperty : baseUseFlexProperties){
                                if(srcflexProperty.getId()==useFlexProperty){
                                    isExist=true;
                                    break;
                                }
                            }
                        }

                        //增加值
                         if (isExist){
                             //获取原始值
                             Object oriVal = getValue(flexKey, row);
                             // Starts empty when the row has no flex object or its value string is
                             // empty.
                             Map<String, Object> flexVal = new HashMap<>(6);
                             if(oriVal instanceof DynamicObject ){
                                 //弹性域实体的值对象里是value。
                                  String flexValStr = ((DynamicObject)oriVal).getString("value");
                                 if (StringUtils.isNotEmpty(flexValStr)) {
                                     flexVal = (Map<String, Object>) SerializationUtils.fromJsonString(flexValStr, Map.class);
                                 }
                             }

                             // The same value flexVals.get(i) goes into every qualifying row.
                             flexVal.put(srcflexProperty.getFlexField(),flexVals.get(i));
                             // The flex entity type depends on this row's used flex properties, so
                             // it is resolved per row, not once per property.
                             FlexEntityType flexEntityType = FlexEntityMetaUtils.getBasedataPropFlexEntityType(getMainEntityType().getName(), flexKey, flexProp.getFlexTypeId(), baseUseFlexProperties);

                             //把值映射到flexEntityType
                             DynamicObject flexObject =getFlexObject(flexEntityType,flexVal,flexKey);
                             // A non-zero id is written back through setValue, so normal change
                             // handling runs; a zero id leaves the row's flex value as it was.
                             long flexId = FlexService.save(flexEntityType, flexObject);
                             if(flexId!=0L){
                                 setValue(flexKey,flexId,row);
                             }else {
                                 if(log.isDebugEnabled()){
                                     log.warn("flexId is 0L.flexKey:{},row:{},flexObject:{}",flexKey,row,flexObject);
                                 }
                             }

                         }
                     }


                 }
            }

        }




     }

     /**
      * Builds a flex object from the item map, naming each property "$$" + flexKey + "__" + item
      * key, the inverse of the parsing in batchFillEntry_flex.
      */
     private static DynamicObject getFlexObject(FlexEntityType flexEntityType ,Map<String, Object> flexVal,String flexKey ){
         DynamicObject flexObject = new DynamicObject(flexEntityType);
         for(Map.Entry<String, Object> entry : flexVal.entrySet()){
             String itemPropName = "$$"+flexKey+"__"+entry.getKey();
                 Object itemVal=entry.getValue();
                 IDataEntityProperty flexItemProp =  flexEntityType.findProperty(itemPropName);
                 // Text items are stored as given, with no conversion.
                 if(flexItemProp instanceof TextProp){
                    flexObject.set(flexItemProp,itemVal);
                 }else  if(flexItemProp instanceof BasedataProp){
                      DynamicObject itemValObj;
                      if (itemVal == null) {
                         itemValObj = null;
                      } else if (itemVal instanceof DynamicObject) {
                         itemValObj = (DynamicObject) itemVal;
                      } else {
                          RefEntityType refEntityType = RefEntityTypeCache.getRefEntityType(((BasedataProp)flexItemProp).getBaseEntityId(), false);
                          Map<Object, DynamicObject> ObjectMap = BusinessDataReader.loadFromCache(new Object[]{itemVal}, refEntityType);
                          itemValObj = ObjectMap.get(itemVal);
                      }

                     flexObject.set(flexItemProp,itemValObj);
                 }else  if(flexItemProp ==null){
                      if(log.isDebugEnabled()){
                          log.debug("flexItemProp is null,itemPropName is {}",itemPropName);
                      }
                 }else {
                     // Any other item property type stops the build with a RuntimeException.
                     throw new RuntimeException("not support flexItemProp:"+flexItemProp+"itemPropName:"+itemPropName);
                 }

         }
         return flexObject;
     }

  	/**
  	 * 初始化属性值。
  	 * <p>在数据实体的初始化状态下调用setValue赋值。</p>
  	 * @param propName 属性标识
  	 * @param value 值
  	 * 场景：只用于初始默认值的设置。
  	 */
  	@KSMethod
  	public void initValue(String propName, Object value) {
  	    // Row index -1 addresses the header.
  	    initValue(propName, value, -1);
  	}

  	/**
  	 * 初始化某行属性值
  	 * @param propName 属性标识
  	 * @param value 值
  	 * @param rowIndex 行索引，如果要更新的属性来自单据头，请传入-1
  	 * 场景：只用于初始默认值的设置。
  	 */
  	@KSMethod
  	public void initValue(String propName, Object value, int rowIndex) {
  	    // Parent row index -1 means no composite parent row is given.
  	    initValue(propName, value, rowIndex, -1);
  	}

  	/**
  	 * 初始化属性值
  	 * @param propName 属性标识
  	 * @param value 值
  	 * @param rowIndex 单据体：行索引，单据头：-1
  	 * @param parentRowIndex 如果父实体为综合字段，则需要指定父实体行索引，否则在查找子实体时会找到错误的父实体
     * 场景：只用于初始默认值的设置。
  	 */
  	@KSMethod
  	public void initValue(String propName, Object value, int rowIndex, int parentRowIndex) {
  		// The span is closed by try-with-resources; tags are added only when the span is realtime.
  		try (EntityTraceSpan _span = EntityTracer.create(TRACETYPE_DATAMODEL, "initValue",new EntityTraceHint(false))) {
            if (_span.isRealtime()) {
                    _span.addTag("prop", propName);
                    _span.addTag("value", String.valueOf(value));
                    _span.addTag("rowIndex", String.valueOf(rowIndex));
                    _span.addTag("parentRowIndex", String.valueOf(parentRowIndex));
                }
  		    // For an unknown property the row object stays null, and changeInit then calls
  		    // setValue without entering init mode.
  		    IDataEntityProperty prop = getProperty(propName);
  	        DynamicObject currentRowObj = null;
  	        if (prop != null) {
  	            currentRowObj = getRepository().getDataEntityByField(prop, rowIndex, parentRowIndex);
            }

            // setValue runs while the row entity is in init mode.
            changeInit(currentRowObj, (inited) -> {
                setValue(propName, value, rowIndex, parentRowIndex);
            });
  	    }
  	}

    /**
     * 根据属性初始化值
     * @param prop 字段对应属性
     * @param dataEntity 数据实体
     * @param value 属性值
     * 场景：只用于初始默认值的设置。
     */
    @KSMethod
    public void initValue(IDataEntityProperty prop, DynamicObject dataEntity, Object value) {
        try (EntityTraceSpan _span = EntityTracer.create(TRACETYPE_DATAMODEL, "initValue",new EntityTraceHint(false))) {
            if (_span.isRealtime()) {
                _span.addTag("prop", prop == null ? "null" : prop.getName());
                _span.addTag("dataEntity", dataEntity == null ? "null" : dataEntity.getDataEntityType().getName());
                _span.addTag("value", String.valueOf(value));
            }
            // Same wrapping as the name-based overload, but the target entity is passed in
            // directly.
            changeInit(dataEntity, (inited) -> {
                setValue(prop, dataEntity, value);
            });
        }
    }

    /**
     * Remembers whether the entity was already initializing. beginInit runs, then the consumer,
     * and endInit runs only if it was not, so a nested call leaves an outer caller's init state
     * alone. The finally block ends init even if setValue throws. A null entity runs the consumer
     * with no init handling.
     */
    private void changeInit(DynamicObject dataEntity, Consumer<DynamicObject> consumer) {
        if (dataEntity == null) {
            consumer.accept(null);
        } else {
            boolean initialized = dataEntity.isInitialized();
            try {
                dataEntity.beginInit();
                consumer.accept(dataEntity);
            } finally {
                if (!initialized) {
                    dataEntity.endInit();
                }
            }
        }
    }

    /**
	 * 过滤分录
	 * @param entryKey 实体标识
	 * @param queryParam 查询参数
	 */
	public void filterEntry(String entryKey, EntryQueryParam queryParam) {
	    // This and the following entry query helpers all forward to getRepository(); the model
	    // holds no filter state of its own.
	    this.getRepository().filterEntry(entryKey, queryParam);
	}

	public List<Object> searchEntryFieldData(String entryKey, EntryQueryParam queryParam, int startRowIndex, int endRowIndex) {
	    return this.getRepository().searchEntryFieldData(entryKey, queryParam, startRowIndex, endRowIndex);
	}

	public int getFilterEntryRowCount(String entryKey) {
	    return this.getRepository().getFilterEntryRowCount(entryKey);
	}

	public DynamicObject[] getFilterEntryRows(String entryKey, int startRowIndex, int endRowIndex) {
	    return this.getRepository().getFilterEntryRows(entryKey, startRowIndex, endRowIndex);
	}

	public List<Integer> getFilterEntryRowKeys(String entryKey, int startRowIndex, int endRowIndex){
	    return this.getRepository().getFilterEntryRowKeys(entryKey, startRowIndex, endRowIndex);
    }

    public List<Integer> getFilterIndexByRowKeys(String entryKey, List<Integer> rowkeyList) {
        return this.getRepository().getFilterIndexByRowKeys(entryKey, rowkeyList);
    }

    public List<Integer> filterSortByRowKeys(String entryKey, List<Integer> rowkeyList) {
        return this.getRepository().filterSortByRowKeys(entryKey, rowkeyList);
    }

	/**
	 * 判断实体是否过滤排序模式
	 * @param entryKey 实体标识
	 * @return
	 */
	public boolean isFilterAndSortModel(String entryKey) {
	    return this.getRepository().isFilterAndSortModel(entryKey);
	}

	/**
	 * 获取实体的查询参数
	 * @param entryKey 实体标识
	 * @return
	 */
	public EntryQueryParam getEntryQueryParam(String entryKey) {
	    return this.getRepository().getEntryQueryParam(entryKey);
	}

    /**
     * 过滤排序模式下，获取删除行之前一行的行号；非过滤排序模式或无删除行时返回-2
     * @param entryKey 分录标识
     * @param rows 删除行的行号
     * @return
     */
     private int getDelRowsPreviousRowKey(String entryKey,int[] rows) {
        // Results: -2 when not in filter and sort mode, when no rows are given, or when none of
        // them is in the filtered view. -1 when the first deleted row is first in filtered order.
        // Otherwise the seq of the filtered row before it, lowered once for each deleted row it
        // exceeds. E.g. seq 7 with deleted rows 2 and 5 gives 7→6→5.
        if(isFilterAndSortModel(entryKey)){
            if(rows != null && rows.length > 0){
                ArrayList<Integer> rowkeyList = new ArrayList<>(rows.length);
                for (int i = 0; i <= rows.length-1; i++){
                    rowkeyList.add(rows[i]);
                }
                List<Integer> filterIndex = getFilterIndexByRowKeys(entryKey,rowkeyList);
                if(CollectionUtils.isEmpty(filterIndex)){
                    return -2;
                }
                // The smallest filtered position among the deleted rows marks where the deletion
                // starts in the filtered view.
                int minIndex = Collections.min(filterIndex);
                if(minIndex > 0){
                    // Remains -1 if the repository returns no row for that range.
                    int previousRowkey = -1;
                    // Only the first row returned for the range starting at minIndex - 1 is read.
                    DynamicObject[] filterEntryRows = getFilterEntryRows(entryKey, minIndex - 1, minIndex);
                    if(filterEntryRows != null && filterEntryRows.length > 0){
                        previousRowkey = filterEntryRows[0].getInt(SEQ_FIELD_NAME);
                        for (int i = 0; i <= rows.length-1; i++){
                            if(previousRowkey > rows[i]){
                                previousRowkey--;
                            }
                        }
                    }
                    return previousRowkey;
                }
                return -1;
        }
            return -2;
        }
        return -2;
    }

	/**
	 * Throws KDException with the entry key as argument when no property has that key.
	 */
	private EntryProp getEntryProp(String entryKey){
        EntryProp entryProp = (EntryProp) getProperty(entryKey);
        if(entryProp==null){
            throw new KDException(new ErrorCode("####", ResManager.loadKDString("单据体:%s不存在","AbstractFormDataModel_5",BOS_ENTITY_CORE)),new Object[]{entryKey});
        }
        return entryProp;
    }

    /**
     * Checks the row count after adding: current rows plus addCount, together with the entry's
     * field count, go to EntryRowLimiterService, e.g. 100 rows + 5 with 20 fields gives (…, 20,
     * 105). The check is skipped when the total is not positive or the entry metadata is missing.
     */
    private void checkEntryRowsExceedLimit(String entryKey, int addCount) {
        int entryRowCount = this.getEntryRowCount(entryKey) + addCount;
        IDataEntityProperty property = this.getProperty(entryKey);
        if (entryRowCount > 0
                && this.getDataEntityType() != null
                && property instanceof EntryProp
                && ((EntryProp) property).getDynamicCollectionItemPropertyType() != null
                && ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties() != null) {
            int fieldCount = ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties().size();
            EntryRowLimiterService.checkEntryRowsByCount(this, this.getDataEntityType().getName(), fieldCount, entryRowCount);
        }
    }

    /**
     * 辅助方法，将主组织和单据类型字段的顺序前置
     * @param entityFields
     * @return
     */
    private Map<String, IDataEntityProperty> specifyFieldSorting(Map<String, IDataEntityProperty> entityFields) {
        // A null input gives an empty map, so callers can always iterate the result.
        if (entityFields == null) {
            return new LinkedHashMap<>(0);
        }
        MainEntityType entityType = this.getDataEntityType();
        Map<String, IDataEntityProperty> allFields = new LinkedHashMap<>(entityFields.size());
        // Main org goes first, then bill type, then the remaining fields in their original order,
        // e.g. {a, billtype, org} becomes {org, billtype, a}; the moved keys are removed from the
        // caller's map.
        String mainOrgField = entityType.getMainOrg();
        if (StringUtils.isNotBlank(mainOrgField)) {
            IDataEntityProperty mainOrgProperty = entityFields.get(mainOrgField);
            if (mainOrgProperty != null) {
                allFields.put(mainOrgField, mainOrgProperty);
                entityFields.remove(mainOrgField);
            }
        }
        if (entityType instanceof BillEntityType) {
            String billTypeField = ((BillEntityType) entityType).getBillType();
            if (StringUtils.isNotBlank(billTypeField)) {
                IDataEntityProperty billtypeProperty = entityFields.get(billTypeField);
                if (billtypeProperty != null) {
                    allFields.put(billTypeField, billtypeProperty);
                    entityFields.remove(billTypeField);
                }
            }
        }
        // If neither special field is present, the caller's map itself is returned unchanged.
        if (allFields != null && allFields.size() > 0) {
            allFields.putAll(entityFields);
            return allFields;
        } else {
            return entityFields;
        }
    }

    /**
     * 获取分录已删除的行
     * @param entryKey 分录标识
     */
    public List<Object> getAlreadyDelEntryRows(String entryKey) {
        // Traced like the init calls; the entry key tag is added only for realtime spans.
        try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "getAlreadyDelEntryRows")) {
            if (span.isRealtime()) {
                    span.addTag("entrykey", entryKey);
                }
            return getRepository().getAlreadyDelEntryRows(entryKey);
        }
    }

    /**
     * Bound to one row index, which is reported in every change it raises.
     */
    class ModelPropertyChangeListener implements PropertyChangeListener {

        /**
         * Fixed when the listener is created, so the listener must be rebuilt if the row moves.
         */
        private int rowIndex;

        public int getRowIndex() {
            return rowIndex;
        }

        public ModelPropertyChangeListener(int rowIndex) {
            super();
            this.rowIndex = rowIndex;
        }

        /**
         * Pairs the value currently held by the entity with the proposed value and fires the
         * before event at once; it is never queued in propChangedContainer.
         */
        public void beforePropertyChange(final IDataEntityProperty prop, final DynamicObject dataEntity, final Object value) {
            ChangeData[] changeSet = new ChangeData[] { new ChangeData(rowIndex, dataEntity, prop.getValue(dataEntity),
                    value) };
            PropertyChangedArgs evt = new PropertyChangedArgs(prop, changeSet);
            modelEventProxy.fireBeforePopertyChanged(evt);
        }

        @Override
        public void propertyChange(PropertyChangeEvent e) {
            // The cast requires the event to be a DataEntityPropertyChangedEventArgs; any other
            // PropertyChangeEvent throws ClassCastException.
            DataEntityPropertyChangedEventArgs e2 = (DataEntityPropertyChangedEventArgs) e;
            IDataEntityProperty property = e2.getProperty();
            ChangeData[] changeSet = new ChangeData[] { new ChangeData(rowIndex, (DynamicObject) e2.getDataEntity(), e2.getOldValue(),
                    e2.getNewValue()) };
            PropertyChangedArgs evt = new PropertyChangedArgs(property, changeSet);
            // While the container is suspended the event is queued for later raising; otherwise it
            // is fired immediately through the proxy.
            if (propChangedContainer.isSuspend()) {
                propChangedContainer.raise(evt);
            } else {
                modelEventProxy.firePopertyChanged(evt);
            }
        }

    }

}
