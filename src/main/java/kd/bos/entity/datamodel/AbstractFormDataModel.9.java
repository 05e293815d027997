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
package kd.bos.entity.datamodel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DataEntityPropertyChangedEventArgs;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.RefEntityTypeCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.datamodel.events.PropChangedContainer;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.entry.EntryRowLimiterService;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.flex.FlexService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.script.annotations.KSMethod;
import kd.bos.util.CollectionUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * 描述: 表单数据模型抽象实现
 */
@SdkPublic
public abstract class AbstractFormDataModel implements IDataModel, IRefrencedataProvider {

    /**
     * Shared logger; the flex fill path uses it to record properties and rows it skips instead of
     * throwing.
     */
    private static Log log=LogFactory.getLog(AbstractFormDataModel.class);
    protected DynamicObject dataEntity;
    /**
     * 事件执行代理
     */
    protected ModelEventProxy modelEventProxy;
    /**
     * 属性改变事件缓存器，挂起时缓存属性改变事件。
     */
    private PropChangedContainer propChangedContainer;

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
                                     masterIdPropName = masterBDType.getMasteridPropName();
                                     entityNumber=masterBDType.getName();
                                     flexPropertyKey=masterBDType.getFlexProperty();
                                     if(StringUtils.isBlank(flexPropertyKey)){
                                         throw new KDException(BosErrorCode.findPropertyFailed, String.format(ResManager.loadKDString("基础资料“%1$s（%2$s）”未定义弹性域属性。", "BasedataProp_0", "bos-entity-metadata", new Object[0]),   bdType.getDisplayName(), bdType.getName() ));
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
                             DynamicObject flexObject =getFlexObject((FlexEntityType) flexEntityType,flexVal,flexKey);
                             // A non-zero id is written back through setValue, so normal change
                             // handling runs; a zero id leaves the row's flex value as it was.
                             long flexId = FlexService.save((FlexEntityType)flexEntityType, flexObject);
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
  		try (EntityTraceSpan _span = EntityTracer.create("datamodel","initValue",new EntityTraceHint(false))) {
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
        try (EntityTraceSpan _span = EntityTracer.create("datamodel","initValue",new EntityTraceHint(false))) {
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
                        previousRowkey = filterEntryRows[0].getInt("seq");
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
            throw new KDException(new ErrorCode("####", ResManager.loadKDString("单据体:%s不存在","AbstractFormDataModel_5","bos-entity-core",new Object[0])),new Object[]{entryKey});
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
        try (EntityTraceSpan span = EntityTracer.create("datamodel","getAlreadyDelEntryRows")) {
            if (span.isRealtime()) {
                    span.addTag("entrykey", entryKey);
                }
            return getRepository().getAlreadyDelEntryRows(entryKey);
        }
    }

    /**
     * Minimal concrete model built only from an entity type; reference data filling does nothing.
     */
    private static class BasePropEditDataModel extends AbstractFormDataModel {

        public BasePropEditDataModel(MainEntityType mainEntityType, DynamicObject dynamicObject) {
            super(mainEntityType);
        }

        @Override
        public void fillReferenceData(Object[] initData, IDataEntityType xRefentityType) {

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
