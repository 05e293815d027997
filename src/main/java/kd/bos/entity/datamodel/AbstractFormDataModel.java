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
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.DefaultPropChangedContainer;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.datamodel.events.PropChangedContainer;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldPropSeq;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.IFieldSeq;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.script.annotations.KSMethod;
import kd.bos.service.ITimeService;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public abstract class AbstractFormDataModel implements IDataModel, IRefrencedataProvider {
	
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
	private static final String MESSAGE2 = "not implements!!!";
	private static final String ABSTRACT_FORM_DATA_MODEL_11 = "AbstractFormDataModel_11";
	private static final String ENTRY_ISFILTER = "entryIsFilter";
	private static final String ENTRY_QUERYPARAM = "entryQueryParam";
	
	/**
	 * Localized message for a blank entry key, used when batchCreateNewEntryRow rejects its
	 * arguments.
	 */
	private String getMessage() {
		return ResManager.loadKDString("参数 'entrykey' 不能为空。", "AbstractFormDataModel_17", BOS_ENTITY_CORE);
	}
	
	/**
	 * Localized message used when the entry key resolves to no property of the entity type.
	 */
	private String getMessage1() {
		return ResManager.loadKDString("必须是为单据体创建新行。", "AbstractFormDataModel_18", BOS_ENTITY_CORE);
	}
	
	private IAttachmentService iAttachmentService = null;
	
	/**
	 * Created once in the private constructor and never replaced; getCallManager hands out this
	 * same instance.
	 */
	private final SetValueCallManager<SetValueCallInfo> callManager;

	
	/**
	 * Receives this model at construction; getDataChanged reads its flag, setDataChanged writes
	 * it, and default filling and new rows clear it.
	 */
	private DirtyManager dirtyManager;

	
	/**
	 * Replaced by an empty map each time createNewData builds data without a supplied object, so
	 * state from earlier data is not carried over.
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
	 */
	protected DynamicObject dataEntity;

	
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
	 */
	private String appId;
	
	/**
	 * Default permission item, overwritten only by the five-argument constructor.
	 */
	String permissionItem = "47156aff000000ac";
	/**
	 * 装入模型的种种对象
	 */
	private Map<Class<?>, Object> services;
	
	
	/**
	 * Set to true by batchCreateNewEntryRow once its arguments pass validation, even when no rows
	 * end up created.
	 */
	private boolean cacheIsDirty = false;

	/**
	 * 时间服务
	 */
	ITimeService timeService;
	
	/**
	 * 模型事件/回调代理
	 */
	protected ModelEventProxy modelEventProxy;
	
	/**
	 * property change event container
	 */
	private PropChangedContainer propChangedContainer;
	
	/**
	 * 用户选中配置、基础资料启用禁用校验缓存
	 */
	private Map<String, Map<String, Boolean>> bdPkEnableCheckCache = new HashMap<>();
	
	/**
	 * 填充过主键，但已设置禁用的字段key
	 */
	private Map<String, String> refBdDisableFieldKeys = new HashMap<>();
	
	private Map<ISimpleProperty, IDataEntityProperty> refIdBaseDBMaps = new HashMap<>();
	
	/**
	 * 调用复制单行是否能复制禁用数据的控制
	 */
	private Boolean isCopyWithDisabledCheck_init = null;
	
	private boolean onSetValue = false;
	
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
		// Creates one row from the template and returns its index.
		return this.batchCreateNewEntryRow(entryKey, entityTemplate, 1)[0];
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
				IllegalArgumentException e = new IllegalArgumentException(ResManager.loadKDString(getMessage(), ABSTRACT_FORM_DATA_MODEL_2, BOS_ENTITY_CORE));
				span.throwException(e);
				throw e;
			}
			EntryProp prop = (EntryProp) getProperty(entryKey);
			if (prop == null) {
				IllegalArgumentException e = new IllegalArgumentException(ResManager.loadKDString(getMessage1(), ABSTRACT_FORM_DATA_MODEL_3, BOS_ENTITY_CORE));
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
	

}
