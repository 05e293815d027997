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
package kd.bos.entity.datamodel;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.privacy.PrivacyCenterUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.ITreeEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.ITreeEntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.svc.attach.IAttachmentProp;
import kd.bos.mservice.svc.picture.IPictureProp;
import kd.bos.orm.ORM;
import kd.bos.utils.ObjectCheckUtil;
import kd.sdk.annotation.SdkPublic;
import org.apache.commons.lang.ArrayUtils;

@SdkPublic
public abstract class AbstractFormDataModel implements IDataModel, IRefrencedataProvider {
    private static Log log = LogFactory.getLog(AbstractFormDataModel.class);

    /**  单据数据管理器。管理单据单据状态 */
    private   DirtyManager dirtyManager ;

    /**
     * Set after the first warning about an entry growing past 200000 rows, so that warning is
     * logged at most once for each model instance.
     */
    private boolean entryRowExceedLogFlag = false;
    
    /**
     * Set to true by the row-creation paths here; nothing in this class sets it back to false.
     */
    private boolean cacheIsDirty = false;

    /**
     * Raises model events; the batch row path uses it to fire the after-add-row event while the
     * model is not yet initialized.
     */
    protected ModelEventProxy modelEventProxy;
    
    /**
     * Appends one entry row for each row in values and returns the new rows' indexes. A blank key,
     * or a key with no property, fails with IllegalArgumentException, which is recorded on the
     * trace span before it is thrown. A null or empty values gives an empty array and fires no
     * event. Before initialization, the after-add-row event is fired here and the rows' dirty
     * state is cleared afterwards, so rows added during setup start out clean.
     */
    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {

        EntityTraceSpan span = EntityTracer.create("datamodel", "batchCreateNewEntryRow");
        // try-with-resources closes the span on every exit, including both thrown exceptions.
        try (EntityTraceSpan ignored = span) {
            span.addTag("entrykey", entryKey);
            // In realtime mode only the presence of values is tagged, never its content.
            if (span.isRealtime()) {
                span.addTag("value", values == null ? "null" : "TableValueSetter");
            }
            if (StringUtils.isBlank(entryKey)) {
                IllegalArgumentException e = new IllegalArgumentException(
                        ResManager.loadKDString(getMessage(), "AbstractFormDataModel_2", "bos-entity-core", new Object[0]));
                span.throwException(e);
                throw e;
            }
            EntryProp prop = (EntryProp) this.getProperty(entryKey);
            if (prop == null) {
                // 必须是一个存在的分录属性
                IllegalArgumentException e = new IllegalArgumentException(
                        ResManager.loadKDString(getMessage1(), "AbstractFormDataModel_3", "bos-entity-core", new Object[0]));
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
        DynamicProperty dp = dt.getProperty("seq");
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
                isCanCopySonEntityRow = copyEntryRows((EntryProp) property, srcObj, currObj, isCopyLinkEntry, isCopyEmptyRow);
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
            IDataEntityProperty dpSeq = currentEntryRow.getDynamicObjectType().getProperty("seq");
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
                    IDataEntityProperty dpSeq = currentEntryRow.getDynamicObjectType().getProperty("seq");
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
        Object newFieldValue = null;
        newFieldValue = fieldValue;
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
                DynamicObject oldDynObj = (DynamicObject) oldDynObjColl.get(i);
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
                DynamicObject[] copyAttFileds = (DynamicObject[]) copyAttFiledList.toArray(new DynamicObject[copyAttFiledList.size()]);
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

}
