/*
 * Implements the row-editing operations of a form data model: inserting, batch-inserting, copying,
 * deleting and moving rows in entry collections, including tree entries whose rows link to a
 * parent through a "pid" value. Every public operation opens an EntityTracer span and checks the
 * entry key. It then changes the rows through the IDataModelRepository returned by
 * getRepository(), and finally raises before/after events through modelEventProxy. Those events
 * fire only while isInitialized() is false. New rows pass through initEntrySysFields, which gives
 * tree rows a primary key and writes the seq field. Copy and delete operations set cacheIsDirty.
 */
package kd.bos.entity.datamodel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntryType;
import kd.bos.entity.ITreeEntryType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.AfterTogetherMoveEntryRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeTogetherMoveEntryRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.DragRowGridToGridEventArgs;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ITreeEntryProp;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.script.annotations.KSMethod;
import kd.sdk.annotation.SdkPublic;

/**
 * Abstract base whose row operations rely on abstract or inherited members such as getProperty,
 * getEntryRowCount, setDefaultValue and getRepository for the actual data access.
 */
@SdkPublic
public abstract class AbstractFormDataModel implements IDataModel, IRefrencedataProvider {

    /**
     * Used to clear dirty marks on rows that were just added, so that filling in defaults does not
     * show up as a user change.
     */
    private DirtyManager dirtyManager;

    /**
     * Backing store that the row operations use to insert, append, delete and move rows.
     */
    protected IDataModelRepository repository;

    /**
     * Set to true by copy and delete operations once they change the rows.
     */
    private boolean cacheIsDirty = false;

    /**
     * Dispatches the add, delete, move and drag events; callers read event cancel flags from it
     * before applying a change.
     */
    protected ModelEventProxy modelEventProxy;

    /**
     * Inserts one blank row at row and returns the index it actually ends up at, which can differ
     * from row for tree entries or when row is past the end.
     */
    public int insertEntryRow(String entryKey, int row) {
        try (EntityTraceSpan span = EntityTracer.create("datamodel", "insertEntryRow")) {
            span.addTag("entrykey", entryKey);
            span.addTag("row", String.valueOf(row));
            if (StringUtils.isBlank(entryKey)) {
                IllegalArgumentException e = new IllegalArgumentException(ResManager.loadKDString(getMessage(),
                    "AbstractFormDataModel_2", "bos-entity-core", new Object[0]));
                span.throwException(e);
                throw e;
            }
            EntryProp entryProp = (EntryProp)getProperty(entryKey);
            if (entryProp == null) {
                IllegalArgumentException e = new IllegalArgumentException(ResManager.loadKDString(getMessage1(),
                    "AbstractFormDataModel_3", "bos-entity-core", new Object[0]));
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
     * Inserts rowCount blank rows as children of the row at row and returns their final indexes.
     */
    public int[] batchInsertEntryRow(String entryKey, int row, int rowCount) {
        try (EntityTraceSpan span = EntityTracer.create("datamodel", "batchInsertEntryRow")) {
            span.addTag("entrykey", entryKey);
            if (span.isRealtime()) {
                span.addTag("row", String.valueOf(row));
                span.addTag("rowCount", String.valueOf(rowCount));
            }
            if (StringUtils.isBlank(entryKey)) {
                IllegalArgumentException e = new IllegalArgumentException(ResManager.loadKDString(getMessage(),
                    "AbstractFormDataModel_2", "bos-entity-core", new Object[0]));
                span.throwException(e);
                throw e;
            }
            EntryProp entryProp = (EntryProp)getProperty(entryKey);
            if (entryProp == null) {
                IllegalArgumentException e = new IllegalArgumentException(ResManager.loadKDString(getMessage1(),
                    "AbstractFormDataModel_3", "bos-entity-core", new Object[0]));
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
        try (EntityTraceSpan span = EntityTracer.create("datamodel", "batchInsertEntryRow")) {
            span.addTag("entrykey", entryProp.getName());
            if (span.isRealtime()) {
                span.addTag("row", String.valueOf(row));
                span.addLocaleTag("entryRows", entryRows);
            }
            if (entryRows == null) {
                IllegalArgumentException e = new IllegalArgumentException(
                    ResManager.loadKDString("参数 'entryRows' 不能为空",
                        "AbstractFormDataModel_11", "bos-entity-core", new Object[0]));
                span.throwException(e);
                throw e;
            }
            checkEntryRowsExceedLimit(entryProp.getName(), entryRows.size());
            int position = row;
            int[] positons = new int[entryRows.size()];
            // Elements are taken from last to first while position rises. For three rows inserted
            // at 2, element 2 lands at 2, element 1 at 3 and element 0 at 4.
            for (int i = 0; i < entryRows.size(); i++) {
                int addPostions = entryRows.size() - 1 - i;
                initEntrySysFields(entryProp.getName(), (DynamicObject)entryRows.get(addPostions), position);
                DynamicObject[] newInsertObjs = new DynamicObject[1];
                newInsertObjs[0] = (DynamicObject)entryRows.get(addPostions);
                setDefaultValue(newInsertObjs[0], position);
                // Appends when position is at or past the current end and inserts otherwise, so
                // the repository is never asked to insert beyond the last row.
                if (position >= getEntryRowCount(entryProp.getName())) {
                    getRepository().addNewRows(entryProp.getName(), newInsertObjs);
                } else {
                    getRepository().insertEntryRow(entryProp, position, newInsertObjs[0]);
                }
                createDefaultSubEntity(entryProp.getName(), newInsertObjs);
                // The after-add event and the dirty clearing run only outside initialization, once
                // per inserted row.
                if ((!isInitialized()) && (newInsertObjs.length > 0)) {
                    if (position >= getEntryRowCount(entryProp.getName())) {
                        modelEventProxy.fireAfterAddRow(new AfterAddRowEventArgs(entryProp,
                            toRowDataEntity(newInsertObjs), position, true));
                    } else {
                        modelEventProxy.fireAfterAddRow(new AfterAddRowEventArgs(entryProp,
                            toRowDataEntity(newInsertObjs), position));
                    }
                    dirtyManager.clearDirty((DynamicObject)entryRows.get(addPostions));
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
                // String keys get DB.genStringId when blank. Any other key is treated as a Long
                // and gets DB.genGlobalLongId when it is null or 0.
                if (((entryIdProp instanceof VarcharProp)) && (StringUtils.isBlank(pkValue))) {
                    newInsertObj.getDataEntityType().getPrimaryKey().setValueFast(newInsertObj, DB.genStringId(""));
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
        try (EntityTraceSpan span = EntityTracer.create("datamodel", "copyEntryRow")) {
            span.addTag("entrykey", entryKey);
            if (span.isRealtime()) {
                span.addLocaleTag("row", row);
                span.addLocaleTag("isCopyLinkEntry", Boolean.valueOf(isCopyLinkEntry));
            }
            if (StringUtils.isBlank(entryKey)) {
                IllegalArgumentException e = new IllegalArgumentException(ResManager.loadKDString(getMessage(),
                    "AbstractFormDataModel_2", "bos-entity-core", new Object[0]));
                span.throwException(e);
                throw e;
            }
            EntryProp prop = (EntryProp)getProperty(entryKey);
            if (prop == null) {
                IllegalArgumentException e = new IllegalArgumentException(ResManager.loadKDString(getMessage1(),
                    "AbstractFormDataModel_3", "bos-entity-core", new Object[0]));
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
        try (EntityTraceSpan span = EntityTracer.create("datamodel", "deleteEntryRows")) {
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
                    "AbstractFormDataModel_6", "bos-entity-core", new Object[0]));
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
        try (EntityTraceSpan span = EntityTracer.create("datamodel", "moveEntryRowUp")) {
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
        try (EntityTraceSpan span = EntityTracer.create("datamodel", "dragEntryRow")) {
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

}
