/*
 * Provides a base form data model: during a copy it decides whether a referenced base data value
 * should be kept or cleared, it checks that a value typed into a base data field refers to an
 * existing, permitted record, it remaps ids when tree entry rows are copied, it applies default
 * values in field order, and it deletes entry data while firing events. The copy check keeps its
 * state in the fields that follow. The first call to checkCopyFieldData reads the context variable
 * "isCopyWithDataDisabledCheck" and, if it is true, builds the caches through beginCopy. They then
 * serve every later call until endCopy clears them. Entry deletion and the seq lookup are wrapped
 * in EntityTracer spans, which are always closed, and a close error is attached to any error
 * already thrown.
 */
package kd.bos.entity.datamodel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ITreeEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldPropSeq;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.IFieldSeq;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.ICorePermissionService;
import kd.bos.script.annotations.KSMethod;
import kd.bos.service.IBaseDataService;
import kd.bos.service.ServiceFactory;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public abstract class AbstractFormDataModel implements IDataModel, IRefrencedataProvider {
  private static Log log = LogFactory.getLog(AbstractFormDataModel.class);
  /**
   * Created by getAttachmentService on first use and reused after that.
   */
  private IAttachmentService iAttachmentService = null;
  /**
   * 界面脏数据管理器
   */
  private DirtyManager dirtyManager;

  /**
   * 当前模型所属的appid
   */
  private String appId;
  /**
   * Receives the before and after delete entry events raised by deleteEntryData.
   */
  protected ModelEventProxy modelEventProxy;
  // 缓存基础资料数据的启用状态
  private Map<String, Map<String, Boolean>> bdPkEnableCheckCache = new HashMap<>();
  /**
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
   * Three states: null means the context variable has not been read yet, false means the copy
   * check is off, and true means the check is on and the caches are built. endCopy resets it to
   * null.
   */
  private Boolean isCopyWithDisabledCheck_init = null;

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
    if ((Object) prop instanceof ItemClassProp && value instanceof DynamicObject) {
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
        .getProperty("seq");
    if (prop == null) {
      KDException e = new KDException(
          new ErrorCode("####", ResManager.loadKDString("seq 列不存在", "AbstractFormDataModel_4", "bos-entity-core", new Object[0])), new Object[0]);
      EntityTraceSpan span = EntityTracer.create("datamodel", "ensureSeqField");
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
      int seq = row.getInt("seq");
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
    EntityTraceSpan span = EntityTracer.create("datamodel", "deleteEntryData");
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
}
