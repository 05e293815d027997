package kd.bos.entity.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.DataEntityDeserializerOption;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.ModelDataTable.EntryQueryParser;
import kd.bos.entity.cache.ModelDataTable.TableData;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.EntryFilterHandler;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ITreeEntryProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.control.DragRowPosition;

/**
 * The page-model store kept in a database table ({@code ModelDataTable}) instead of Redis, for
 * models that use the table cache: one row for the root, one per entry row, by absolute seq.
 *
 * <p>Like the Redis store it keeps the root and the entry rows it handed out in memory, by row
 * index, and writes back those that changed on storeChanged. Rows the table holds without data
 * (rows of a paged bill beyond its first page, copied from the bill's entry table) are loaded
 * from the persisted bill when read. Structural changes (insert, delete, move, swap) first write
 * the entry's changed rows and forget them, as their indexes move. Filter, sort and quick search
 * run in the table and over the persisted bill; the filter mode and query of an entry are kept in
 * the model's entry state, as the in-memory filter keeps them.
 *
 * <p>Once getAll has handed out the root, it is the model's own data, while the rows of a paged
 * entry outside its first batch stay with this store. Its collections then hold exactly the rows
 * the table holds data of, as the same objects this store hands out: adding, deleting and moving
 * rows here, and storeAll, which first writes the rows handed out that changed, keep them so, as
 * the table's update of the whole object (updateAll) needs.
 */
public class TableModelCache implements IModelCache {
    private final ModelDataTable table;
    private final MainEntityType dt;
    private final IRefrencedataProvider refProvide;
    private final EntryFilterHandler entryFilterHandler;
    private DynamicObject rootDataEntity;
    private Map<String, Map<Integer, DynamicObject>> localEntryRows = new HashMap<>();
    private boolean tableExists;
    /**
     * True while the root is the one getAll handed out.
     */
    private boolean rootHandedOut;

    public TableModelCache(IRefrencedataProvider refProvide, MainEntityType dt, String pageId) {
        this.table = new ModelDataTable(refProvide, dt, pageId);
        this.dt = dt;
        this.refProvide = refProvide;
        this.entryFilterHandler = refProvide instanceof AbstractFormDataModel
                ? new EntryFilterHandler((AbstractFormDataModel) refProvide) : null;
    }

    /**
     * The highest seq among the entry's rows of the first batch.
     */
    public int getMaxSeqInBatch1(String entryKey) {
        return table.readBatch1MaxSeq(entryKey);
    }

    /**
     * The ids of the entry's rows that were deleted.
     */
    public List<Object> getAlreadyDelEntryRows(String entryKey) {
        List<Object> ids = new ArrayList<>();
        for (TableData data : table.readDelEntryRows(entryKey)) {
            ids.add(data.getEntryId());
        }
        return ids;
    }

    /**
     * The stored root, or null when the page stored none.
     */
    @Override
    public DynamicObject getRootDataEntity() {
        if (rootDataEntity == null && tableExists()) {
            rootDataEntity = table.readRoot();
            if (rootDataEntity != null) {
                refProvide.fillReferenceData(new Object[] { rootDataEntity }, dt);
            }
        }
        return rootDataEntity;
    }

    @Override
    public void setRemovedItemFlag(Boolean b) {
        if (b != null && b && getRootDataEntity() != null) {
            rootDataEntity.getDataEntityState().setRemovedItems(b);
            rootDataEntity.getLastDirty().set(0, true);
        }
    }

    @Override
    public DynamicObject getEntryRowDataEntity(String entryName, int rowIndex) {
        if (getRootDataEntity() == null) {
            return null;
        }
        DynamicObject row = localRows(entryName).get(rowIndex);
        if (row == null) {
            TableData data = table.readEntryRow(entryProp(entryName), rowIndex);
            if (data != null) {
                row = toRows(entryProp(entryName), Collections.singletonList(data)).get(0);
            }
        }
        return row;
    }

    @Override
    public List<DynamicObject> getEntryRowDataEntities(String entryName, int startRowIndex, int endRowIndex) {
        if (getRootDataEntity() == null) {
            return new ArrayList<>(0);
        }
        ICollectionProperty prop = entryProp(entryName);
        return toRows(prop, table.readEntryRows(prop, startRowIndex, endRowIndex));
    }

    @Override
    public void appendEntryRows(String entryName, DynamicObject[] rows) {
        ICollectionProperty prop = forgetRows(entryName);
        adopt(entryName, rows);
        table.appendRows(prop, rows);
        syncRootRows(prop);
    }

    @Override
    public void insertEntryRows(String entryName, int rowIndex, DynamicObject[] rows) {
        ICollectionProperty prop = forgetRows(entryName);
        IDataEntityProperty seqProp = prop.getItemType().getProperties().get("seq");
        for (int i = 0; i < rows.length; i++) {
            setSeq(rows[i], seqProp, rowIndex + i + 1);
        }
        adopt(entryName, rows);
        table.insertRows(prop, rowIndex, rows);
        syncRootRows(prop);
    }

    @Override
    public void appendEntryRows(String entryName, int rowIndex, DynamicObject[] rows) {
        insertEntryRows(entryName, rowIndex, rows);
    }

    @Override
    public void delEntryRows(String entryName, int[] rowIndices) {
        if (rowIndices.length > 0) {
            ICollectionProperty prop = forgetRows(entryName);
            table.deleteRows(entryName, rowIndices);
            syncRootRows(prop);
            setRemovedItemFlag(true);
        }
    }

    @Override
    public void moveEntryBlockRows(String entryName, int startIndex, int len, int toIndex) {
        ICollectionProperty prop = forgetRows(entryName);
        table.moveEntryBlockRows(entryName, startIndex, len, toIndex);
        syncRootRows(prop);
    }

    /**
     * Moves the rows (in ascending order) right after toIndex, or right before it for a TOP drag;
     * the rows between keep their order. In a tree entry a drag also re-parents the rows at the
     * level of the first selected row: TOP and BOTTOM give them the target's parent, INTO makes the
     * target their parent.
     */
    @Override
    public void moveEntryBlockRows(String entryName, int[] formIndexs, int toIndex, String direct) {
        if (formIndexs.length == 0) {
            return;
        }
        ICollectionProperty prop = entryProp(entryName);
        if (prop instanceof ITreeEntryProp && StringUtils.isNotEmpty(direct)) {
            DynamicObject target = getEntryRowDataEntity(entryName, toIndex);
            Object pid0 = getEntryRowDataEntity(entryName, formIndexs[0]).get("pid");
            for (int rowIndex : formIndexs) {
                DynamicObject row = getEntryRowDataEntity(entryName, rowIndex);
                Object pid = row.get("pid");
                if (pid0 == null ? pid == null : pid != null && pid.toString().equals(pid0.toString())) {
                    if (DragRowPosition.TOP.getValue().equals(direct)
                            || DragRowPosition.BOTTOM.getValue().equals(direct)) {
                        row.set("pid", target.get("pid"));
                    } else if (DragRowPosition.INTO.getValue().equals(direct)) {
                        row.set("pid", target.getPkValue());
                    }
                }
            }
        }
        forgetRows(entryName);
        int to = DragRowPosition.TOP.getValue().equals(direct) ? toIndex - 1 : toIndex;
        int start = Math.min(formIndexs[0], toIndex);
        int end = Math.max(formIndexs[formIndexs.length - 1], toIndex) + 1;
        List<Integer> order = new ArrayList<>(end - start);
        for (int i = start; i < end; i++) {
            order.add(i);
        }
        List<Integer> moved = new ArrayList<>(formIndexs.length);
        for (int i = formIndexs.length - 1; i >= 0; i--) {
            moved.add(0, formIndexs[i]);
            order.remove(Integer.valueOf(formIndexs[i]));
            if (formIndexs[i] <= to) {
                to--;
            }
        }
        order.addAll(to + 1 - start, moved);
        table.moveEntryBlockRows(prop, order, start, end);
        syncRootRows(prop);
    }

    @Override
    public void swapEntryRow(String entryName, int rowIndex1, int rowIndex2) {
        ICollectionProperty prop = forgetRows(entryName);
        table.swapEntryRow(prop, rowIndex1, rowIndex2);
        syncRootRows(prop);
    }

    /**
     * The first store of the page builds its rows from the object; later ones write the
     * differences. The table keys every row by the bill's key, so a bill without one (a new bill
     * with a string key) is given one first, as the table gives new entry rows theirs.
     */
    @Override
    public void storeAll(DynamicObject dataEntity) {
        IDataEntityProperty pk = dt.getPrimaryKey();
        if (pk != null && StringUtils.isBlank(dataEntity.getPkValue())) {
            Object key = pk instanceof VarcharProp ? DB.genStringId("") : DB.genGlobalLongId();
            boolean initializing = dataEntity.isInitialized();
            dataEntity.beginInit();
            pk.setValueFast(dataEntity, key);
            if (!initializing) {
                dataEntity.endInit();
            }
        }
        if (rootHandedOut && dataEntity == rootDataEntity) {
            for (String entryName : new ArrayList<>(localEntryRows.keySet())) {
                if (ModelDataTable.isSplitPage(dataEntity, entryName)) {
                    syncRootRows(forgetRows(entryName));
                }
            }
        }
        if (tableExists() && table.readRoot() != null) {
            table.updateAll(dataEntity);
        } else {
            table.initTable(dataEntity);
            tableExists = true;
        }
        forgetAll();
    }

    @Override
    public void storeEntry(DynamicObjectCollection rows) {
        if (rows != null) {
            ICollectionProperty prop = forgetRows(rows.getDynamicObjectType().getName());
            table.updateRows(rows);
            syncRootRows(prop);
        }
    }

    @Override
    public int getEntryRowCount(String entryName) {
        return tableExists() ? table.readEntryRowCount(entryName) : 0;
    }

    @Override
    public void storeChanged() {
        writeChanged();
        forgetAll();
    }

    /**
     * The root with the rows of every entry that the table holds data of: the first batch and the
     * rows added or changed since (of a paged entry, not the rows that are still only in the
     * persisted bill). Its rows are the ones this store hands out from now on.
     */
    @Override
    public DynamicObject getAll() {
        storeChanged();
        DynamicObject root = getRootDataEntity();
        if (root == null) {
            throw new KDException(new ErrorCode("bos.pageCacheInvalid",
                    "The page is not initialized or has expired: no model data in the table cache for %s"),
                    dt.getName());
        }
        for (ICollectionProperty prop : dt.getProperties().getCollectionProperties(false)) {
            if (!ModelDataTable.isEntryProp(prop)) {
                continue;
            }
            DynamicObjectCollection cols = (DynamicObjectCollection) prop.getValueFast(root);
            cols.setStartRowIndex(root.getDataEntityState().getEntryStartRowIndex(prop.getName()));
            cols.addAll(toRows(prop, liveRows(prop)));
        }
        refProvide.fillReferenceData(new Object[] { root }, dt);
        rootHandedOut = true;
        return root;
    }

    @Override
    public void deleteEntryData(String entryName) {
        ICollectionProperty prop = forgetRows(entryName);
        table.deleteEntry(entryName);
        syncRootRows(prop);
        setRemovedItemFlag(true);
    }

    /**
     * All rows of the entry, read once into the root's collection.
     */
    @Override
    public DynamicObjectCollection getEntryRowDataEntities(EntryProp prop) {
        DynamicObject root = getRootDataEntity();
        if (root == null) {
            return null;
        }
        DynamicObjectCollection cols = (DynamicObjectCollection) prop.getValueFast(root);
        if (cols.isEmpty()) {
            int count = table.readEntryRowCount(prop.getName());
            cols.addAll(toRows(prop, table.readEntryRows(prop, 0, count)));
        }
        return cols;
    }

    /**
     * Deletes the page's rows, and the rows of every page stored more than a day ago.
     */
    @Override
    public void release() {
        if (tableExists()) {
            table.clear();
        }
        forgetAll();
    }

    @Override
    public boolean isChanged() {
        if (rootDataEntity == null) {
            return false;
        }
        if (rootDataEntity.getLastDirty().length() > 0) {
            return true;
        }
        for (Map.Entry<String, Map<Integer, DynamicObject>> entry : localEntryRows.entrySet()) {
            IDataEntityProperty seqProp = entryProp(entry.getKey()).getItemType().getProperties().get("seq");
            for (DynamicObject row : entry.getValue().values()) {
                if (ModelDataTable.isEntryRowChanged(row, seqProp)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Nothing to do: the table keeps a page's rows for a day, and release clears older ones.
     */
    @Override
    public void expireAfter(int timeout) {
    }

    @Override
    public boolean isExistDataEntity() {
        return getRootDataEntity() != null;
    }

    /**
     * Marks the entry's rows that pass the query in the table and numbers them in its sort order:
     * rows the table holds data of are tested in memory, the others in the persisted bill (when
     * the bill was read from the database).
     */
    @Override
    public void filterEntry(String entryKey, EntryQueryParam queryParam) {
        writeChanged();
        EntryProp prop = (EntryProp) entryProp(entryKey);
        EntryQueryParser parser = new EntryQueryParser(dt, queryParam);
        parser.parse();
        table.resetFilterRows(prop);
        if (queryParam.needFilterAndSort()) {
            DynamicObject root = getRootDataEntity();
            if (root != null && root.getDataEntityState().getFromDatabase()) {
                table.filterFromDb(prop, root.getPkValue(), parser);
            }
            table.filterFromTemp(prop, parser);
            table.sortFilterRows(prop, parser);
        }
        if (entryFilterHandler != null) {
            entryFilterHandler.filterEntry(entryKey, queryParam, new DynamicObjectCollection());
        }
    }

    /**
     * The distinct values of the search field among the rows that pass the query, sorted; the
     * first page collects them anew.
     */
    @Override
    public List<Object> searchEntryFieldData(String entryKey, EntryQueryParam queryParam, int startRowIndex,
            int endRowIndex) {
        writeChanged();
        EntryProp prop = (EntryProp) entryProp(entryKey);
        if (startRowIndex == 0) {
            EntryQueryParser parser = new EntryQueryParser(dt, queryParam);
            parser.parse();
            table.resetSearchRows(prop);
            Set<String> values = new HashSet<>();
            Set<Object> changedIds = new HashSet<>();
            table.searchFromTemp(values, prop, parser, changedIds);
            DynamicObject root = getRootDataEntity();
            if (root != null && root.getDataEntityState().getFromDatabase()) {
                table.searchFromDb(values, prop, root.getPkValue(), parser, changedIds);
            }
        }
        return table.searchEntryFieldData(prop, startRowIndex, endRowIndex);
    }

    @Override
    public int getFilterEntryRowCount(String entryKey) {
        return isFilterAndSortModel(entryKey) ? table.readFilterEntryRowCount(entryKey) : getEntryRowCount(entryKey);
    }

    @Override
    public DynamicObject[] getFilterEntryRows(String entryKey, int startRowIndex, int endRowIndex) {
        List<DynamicObject> rows;
        if (isFilterAndSortModel(entryKey)) {
            rows = getRootDataEntity() == null ? new ArrayList<>(0)
                    : toRows(entryProp(entryKey), table.readFilterEntryRows(entryProp(entryKey), startRowIndex,
                            endRowIndex));
        } else {
            rows = getEntryRowDataEntities(entryKey, startRowIndex, endRowIndex);
        }
        return rows.toArray(new DynamicObject[rows.size()]);
    }

    @Override
    public List<Integer> getFilterEntryRowKeys(String entryKey, int startRowIndex, int endRowIndex) {
        if (isFilterAndSortModel(entryKey)) {
            return table.readFilterEntryRowKeys(entryKey, startRowIndex, endRowIndex);
        }
        int end = Math.min(endRowIndex, getEntryRowCount(entryKey));
        List<Integer> rowKeys = new ArrayList<>();
        for (int row = startRowIndex; row < end; row++) {
            rowKeys.add(row);
        }
        return rowKeys;
    }

    @Override
    public List<Integer> getFilterIndexByRowKeys(String entryKey, List<Integer> rowkeyList) {
        if (!isFilterAndSortModel(entryKey) || rowkeyList.isEmpty()) {
            return rowkeyList;
        }
        int[] rowKeys = rowkeyList.stream().mapToInt(Integer::intValue).toArray();
        return toIndexes(table.readFilterSeqByRowKeys(entryKey, rowKeys));
    }

    @Override
    public List<Integer> filterSortByRowKeys(String entryKey, List<Integer> rowkeyList) {
        if (!isFilterAndSortModel(entryKey) || rowkeyList.isEmpty()) {
            return rowkeyList;
        }
        int[] rowKeys = rowkeyList.stream().mapToInt(Integer::intValue).toArray();
        return toIndexes(table.readFilterSortByRowKeys(entryKey, rowKeys));
    }

    @Override
    public boolean isFilterAndSortModel(String entryKey) {
        return entryFilterHandler != null && entryFilterHandler.isFilterAndSortModel(entryKey);
    }

    @Override
    public EntryQueryParam getEntryQueryParam(String entryKey) {
        return entryFilterHandler == null ? new EntryQueryParam() : entryFilterHandler.getEntryQueryParam(entryKey);
    }

    private boolean tableExists() {
        if (!tableExists) {
            tableExists = DB.exitsTable(new DBRoute(dt.getDBRouteKey()), table.getTableName());
        }
        return tableExists;
    }

    private ICollectionProperty entryProp(String entryName) {
        return (ICollectionProperty) dt.getProperties().get(entryName);
    }

    /**
     * The rows of the entry handed out, by row index.
     */
    private Map<Integer, DynamicObject> localRows(String entryName) {
        return localEntryRows.computeIfAbsent(entryName, k -> new HashMap<>());
    }

    /**
     * Before the entry's rows move: writes those handed out that changed and forgets them, and
     * empties the entry's collection on the root (unless getAll handed the root out), so both are
     * read again.
     */
    private ICollectionProperty forgetRows(String entryName) {
        ICollectionProperty prop = entryProp(entryName);
        Map<Integer, DynamicObject> rows = localEntryRows.remove(entryName);
        if (rows != null && !rows.isEmpty() && rootDataEntity != null) {
            table.updateChanged(rootDataEntity, Collections.singletonMap(entryName, rows));
        }
        if (rootDataEntity != null && !rootHandedOut) {
            ((DynamicObjectCollection) prop.getValueFast(rootDataEntity)).clear();
        }
        return prop;
    }

    /**
     * After the entry's rows moved, when getAll handed the root out: its collection holds again
     * the rows the table holds data of, in seq order, the objects it held kept (by key), so the
     * model's references and edits stay.
     */
    private void syncRootRows(ICollectionProperty prop) {
        if (!rootHandedOut) {
            return;
        }
        DynamicObjectCollection cols = (DynamicObjectCollection) prop.getValueFast(rootDataEntity);
        Map<String, DynamicObject> held = new HashMap<>();
        for (DynamicObject row : cols) {
            held.put(String.valueOf(row.getPkValue()), row);
        }
        List<TableData> live = liveRows(prop);
        Map<Integer, DynamicObject> local = localRows(prop.getName());
        IDataEntityProperty seqProp = prop.getItemType().getProperties().get("seq");
        for (TableData data : live) {
            DynamicObject row = held.get(String.valueOf(data.getEntryId()));
            if (row != null && !local.containsKey(data.getSeq() - 1)) {
                setSeq(row, seqProp, data.getSeq());
                local.put(data.getSeq() - 1, row);
            }
        }
        List<DynamicObject> rows = toRows(prop, live);
        cols.clear();
        cols.addAll(rows);
    }

    /**
     * The entry's rows the table holds data of and that are not deleted, in seq order.
     */
    private List<TableData> liveRows(ICollectionProperty prop) {
        List<TableData> live = new ArrayList<>();
        for (TableData data : table.readEntryRows(prop)) {
            if (!data.isDeleted()) {
                live.add(data);
            }
        }
        return live;
    }

    /**
     * Writes the root and the rows handed out that changed, keeping them.
     */
    private void writeChanged() {
        if (isChanged()) {
            table.updateChanged(rootDataEntity, localEntryRows);
        }
    }

    private void forgetAll() {
        rootDataEntity = null;
        localEntryRows = new HashMap<>();
        rootHandedOut = false;
    }

    /**
     * Sets the row's seq as it is, not as a change.
     */
    private static void setSeq(DynamicObject row, IDataEntityProperty seqProp, int seq) {
        if (seqProp != null) {
            row.beginInit();
            seqProp.setValueFast(row, seq);
            row.endInit();
        }
    }

    /**
     * New rows belong to the root and are handed out at their index (seq - 1), so values set on
     * them afterwards are written on storeChanged.
     */
    private void adopt(String entryName, DynamicObject[] rows) {
        DynamicObject root = getRootDataEntity();
        Map<Integer, DynamicObject> local = localRows(entryName);
        for (DynamicObject row : rows) {
            row.setParent(root);
            local.put(row.getInt("seq") - 1, row);
        }
    }

    /**
     * The rows of the table data, in its order, each at its seq: a row handed out before is
     * handed out again; the others are read from their data, or from the persisted bill when the
     * table holds none, and handed out from now on.
     */
    private List<DynamicObject> toRows(ICollectionProperty prop, List<TableData> datas) {
        IDataEntityType itemType = prop.getItemType();
        Map<Integer, DynamicObject> local = localRows(prop.getName());
        List<Object> unloadedIds = new ArrayList<>();
        for (TableData data : datas) {
            if (!local.containsKey(data.getSeq() - 1) && StringUtils.isBlank(data.getData())) {
                unloadedIds.add(data.getEntryId());
            }
        }
        Map<Object, DynamicObject> loaded = new HashMap<>();
        if (!unloadedIds.isEmpty()) {
            for (Object row : table.readObject(unloadedIds.toArray(), itemType, 0, 0)) {
                loaded.put(String.valueOf(((DynamicObject) row).getPkValue()), (DynamicObject) row);
            }
        }
        DataEntityDeserializerOption option = new DataEntityDeserializerOption();
        option.setIncludeDataEntityState(true);
        IDataEntityProperty seqProp = itemType.getProperties().get("seq");
        List<DynamicObject> rows = new ArrayList<>(datas.size());
        List<Object> fresh = new ArrayList<>();
        for (TableData data : datas) {
            DynamicObject row = local.get(data.getSeq() - 1);
            if (row == null) {
                row = StringUtils.isBlank(data.getData()) ? loaded.get(String.valueOf(data.getEntryId()))
                        : DataEntitySerializer.deserializerFromListString(itemType, data.getData(), option);
                if (row == null) {
                    continue;
                }
                row.setParent(rootDataEntity);
                setSeq(row, seqProp, data.getSeq());
                local.put(data.getSeq() - 1, row);
                fresh.add(row);
            }
            rows.add(row);
        }
        if (!fresh.isEmpty()) {
            refProvide.fillReferenceData(fresh.toArray(), itemType);
        }
        return rows;
    }

    /**
     * 1-based sequence numbers as 0-based indexes.
     */
    private static List<Integer> toIndexes(List<Integer> seqs) {
        List<Integer> indexes = new ArrayList<>(seqs.size());
        for (Integer seq : seqs) {
            indexes.add(seq - 1);
        }
        return indexes;
    }
}
