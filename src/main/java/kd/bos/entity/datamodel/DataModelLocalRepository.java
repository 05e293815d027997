/*
 * Keeps a form's root data entity in memory and serves the data model's row reads and edits from
 * it, but hands any entry that is table-cached and paged over to a DataModelCacheRepository. Most
 * entry methods first ask the cache repository whether the entry is paged; if it is, the call is
 * forwarded. Otherwise the in-memory DynamicObjectCollection is changed, its seq values are
 * renumbered from the collection's start row index, and EntryFilterHandler's row keys are kept in
 * step. Sub-entry rows are found through the parent entry's current row as reported by the model.
 * Deletions set the removed-items flag on the root entity, and updateCache writes that flag to the
 * model cache together with the entity.
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.context.OperationContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.IModelCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ITreeEntryProp;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.form.control.DragRowPosition;

/**
 * 本地数据仓库
 *
 */
class DataModelLocalRepository implements IDataModelRepository {

	/**
	 * Root entity holding the header fields and every entry collection; release sets it to null,
	 * after which isExistDataEntity reports false.
	 */
	private DynamicObject dataEntity;

	/**
	 * Supplies property metadata and each entry's current row index; the filter handler and any
	 * lazily created cache repository use the same model.
	 */
	private AbstractFormDataModel model;

	/**
	 * Null until first use when no instance was passed to a constructor; getCacheRepository
	 * creates it on demand.
	 */
	private DataModelCacheRepository cacheRepository;

	/**
	 * Holds the per-entry row keys used for filtering and sorting in memory; local inserts and
	 * deletes update it so keys keep pointing at the right rows.
	 */
	private EntryFilterHandler entryFilterHandler;

	/**
	 * 实体数据是否从缓存仓库初始化
	 */
	private boolean initDataEntityFromCacheRepository;

	/**
	 * Every constructor chains to this one, so the filter handler always exists and is bound to
	 * the same model.
	 */
	public DataModelLocalRepository(AbstractFormDataModel model, DynamicObject dataEntity) {
		this.model = model;
		this.dataEntity = dataEntity;
		this.entryFilterHandler = new EntryFilterHandler(this.model);
	}

	public DataModelLocalRepository(AbstractFormDataModel model, DynamicObject dataEntity,
			DataModelCacheRepository cacheRepository) {
		this(model, dataEntity);
		this.cacheRepository = cacheRepository;
	}

	/**
	 * When the flag is true, updateCache does not write back during a read-only lookup-list
	 * operation.
	 */
	public DataModelLocalRepository(AbstractFormDataModel model, DynamicObject dataEntity,
			DataModelCacheRepository cacheRepository, boolean initDataEntityFromCacheRepository) {
		this(model, dataEntity, cacheRepository);
		this.initDataEntityFromCacheRepository = initDataEntityFromCacheRepository;
	}

	/**
	 * Creates a cache repository for the same model the first time one is needed; later calls
	 * reuse that instance.
	 */
	private DataModelCacheRepository getCacheRepository() {
		if (cacheRepository == null) {
			cacheRepository = new DataModelCacheRepository(model);
		}
		return cacheRepository;
	}

	private IModelCache getCache() {
		return getCacheRepository().getCache();
	}

	/**
	 * 将实体数据及其删除标记更新到缓存
	 */
	@Override
	public void updateCache(String pageId) {
		IModelCache cache = getCache();
		// An entity type with no properties has nothing to store, so the cache is left as it is.
		if (model.getDataEntityType().getProperties().size() > 0) {
			// An entity that was loaded from the cache repository is not stored again while a
			// getLookUpList operation runs, because isReadonlyOpMethod treats that operation as
			// read-only.
			if (initDataEntityFromCacheRepository) {
				if (isReadonlyOpMethod()) {
					return;
				}
			}
			// The entity is stored first, then the removed-items flag from its state, which the
			// delete methods set to true.
			cache.storeAll(dataEntity);
			cache.setRemovedItemFlag(dataEntity.getDataEntityState().getRemovedItems());
		}
	}

	/**
	 * 更新单据体缓存的实体数据
	 *
	 */
	@Override
	public void updateEntryCache(String pageId, DynamicObjectCollection coll) {
		// Writes the whole collection through the same model cache that updateCache uses.
		this.getCache().storeEntry(coll);
	}

	/**
	 * 批量新增行时
	 */
	@Override
	public void addNewRows(String entryName, DynamicObject[] entryRows) {
		// A paged table-cached entry is handled entirely by the cache repository; any other entry
		// gets the rows appended to its in-memory collection.
		if (!getCacheRepository().isTableCacheAndSpiltPage(entryName)) {
			DynamicObjectCollection cols = getEntry(entryName);
			// The collection is null for a sub-entry whose parent row cannot be found; the rows
			// are then dropped and nothing else changes.
			if (cols == null) {
				return;
			}
			for (DynamicObject entryRow : entryRows) {
				cols.add(entryRow);
				// seq is 1-based, so a row with seq 5 registers row key 4 with the filter handler;
				// the rows must already carry their seq.
				entryFilterHandler.appendRK(entryName, entryRow.getInt("seq") - 1);
			}
		} else {
			getCacheRepository().addNewRows(entryName, entryRows);
		}
	}

	/**
	 * 指定行前插入一条新实体
	 *
	 */
	@Override
	public void insertEntryRow(EntryProp prop, int row, DynamicObject entity) {
		// The local path inserts the row and renumbers seq first, then shifts the filter row keys
		// from row onward so they still match the rows.
		if (!getCacheRepository().isTableCacheAndSpiltPage(prop.getName())) {
			insertEntryRowsLocalHandle(prop, row, new DynamicObject[] { entity });
			entryFilterHandler.insertRkBefore(prop.getName(), row);
		} else {
			getCacheRepository().insertEntryRow(prop, row, entity);
		}
	}

    @Override
    public void insertEntryRow(String entryKey, int row, DynamicObject[] entryRows) {
        // The key must resolve to an EntryProp, or the cast fails.
        final EntryProp prop = (EntryProp) model.getProperty(entryKey);
        if (!getCacheRepository().isTableCacheAndSpiltPage(prop.getName())) {
            insertEntryRowsLocalHandle(prop, row, entryRows);
            for (int i = 0; i < entryRows.length; i++) {
                entryFilterHandler.insertRkBefore(prop.getName(), row + i);
            }
        } else {
            // Unlike the single-row overload, this one passes the entry name, not the property, to
            // the cache repository.
            getCacheRepository().insertEntryRow(prop.getName(), row, entryRows);
        }
    }

    /**
	 * 指定行后插入多条新实体
	 *
	 */
	@Override
	public void appendEntryRows(EntryProp prop, int row, DynamicObject[] entryRows) {
		// Filter keys are read from each row's seq after insertEntryRowsLocalHandle has renumbered
		// them, so they are the rows' new zero-based positions.
		if (!getCacheRepository().isTableCacheAndSpiltPage(prop.getName())) {
			insertEntryRowsLocalHandle(prop, row, entryRows);
			int[] rows = new int[entryRows.length];
			for (int i = 0; i < entryRows.length; i++) {
				// Example: A, B and C inserted at row 2 of an entry starting at 0 end up as C, B,
				// A at positions 2 to 4, so the keys passed on are 4, 3 and 2.
				rows[i] = entryRows[i].getInt("seq") - 1;
			}
			entryFilterHandler.insertRkAfter(prop.getName(), rows);
		} else {
			getCacheRepository().appendEntryRows(prop, row, entryRows);
		}
	}

	/**
	 * 按序号查找插入位置后插入新实体，找不到时追加到末尾
	 *
	 * @param prop
	 * @param row
	 * @param entryRows
	 */
	private void insertEntryRowsTableCacheHandle(EntryProp prop, int row, DynamicObject[] entryRows) {
		for (DynamicObject entity : entryRows) {
			DynamicObjectCollection cols = getEntry(prop.getName());
			IDataEntityProperty seqProp = cols.getDynamicObjectType().getProperty("seq");
			boolean success = false;

			for (int index = row; index >= 0; index--) {
				if (index < cols.size()) {
					int seq = (Integer) seqProp.getValueFast(cols.get(index));
					if (seq == row + 1) {
						cols.add(index, entity);
						success = true;
						break;
					}
				}
			}

			if (!success) {
				cols.add(entity);
			}
		}
	}

	/**
	 * 指定行插入一条或多条新实体
	 *
	 */
	private void insertEntryRowsLocalHandle(EntryProp prop, int row, DynamicObject[] entryRows) {
		// Every entity is added at the same list index, so later entities push earlier ones down:
		// adding A and then B at row 2 leaves B at 2 and A at 3. seq is renumbered after each add,
		// so it matches positions at every step.
		for (DynamicObject entity : entryRows) {
			DynamicObjectCollection cols = getEntry(prop.getName());
			// row is an absolute row number; subtracting the collection's start row index gives
			// the list index, so row 12 with start 10 becomes index 2.
			int start = cols.getStartRowIndex();
			cols.add(row - start, entity);
			// Sets each row's seq to start plus its position plus one.
			resetSeq(start, cols, cols.getDynamicObjectType()); // reset seq
		}
	}

	/**
	 * 将一组连续行移动到指定行
	 *
	 */
	@Override
	public void moveEntryBlockRows(EntryProp prop, int startIndex, int len, int toIndex) {
		if (getCacheRepository().isTableCacheAndSpiltPage(prop.getName())) {
			getCacheRepository().moveEntryBlockRows(prop, startIndex, len, toIndex);
			return;
		}
		DynamicObjectCollection cols = getEntry(prop.getName());
		// The rows are collected before anything is removed, so they can still be reached after
		// indexes shift.
		List<DynamicObject> rows = new ArrayList<>(len);

		for (int i = 0; i < len; i++) {
			rows.add(cols.get(startIndex + i));
		}

		// The block keeps its order: moving up it starts at toIndex; moving down its next row is
		// always at startIndex and goes to toIndex, so the block ends there, as in the cache stores.
		boolean down = toIndex > startIndex;
		for (int i = 0; i < len; i++) {
			cols.remove(down ? startIndex : startIndex + i);
			cols.add(down ? toIndex : toIndex + i, rows.get(i));
		}
		int start = cols.getStartRowIndex();
		// seq is renumbered for the whole collection once the rows have moved.
		resetSeq(start, cols, cols.getDynamicObjectType());
		DynamicObject parent = (DynamicObject) cols.getParent();
		// Marks the entry property dirty on the parent entity so the reordered collection counts
		// as changed.
		parent.getLastDirty().set(prop.getOrdinal(), true);
	}

    /**
     * 将离散的若干行插入到指定ToIndex行上且不影响原有相对顺序
     *
     * @param prop
     * @param formIndexs
     * @param toIndex
     */
    public void moveEntryBlockRows(EntryProp prop, int[] formIndexs, int toIndex) {
        // A null direction skips all tree re-parenting and the TOP adjustment.
        this.moveEntryBlockRows(prop, formIndexs, toIndex, null);
    }

	@Override
    public void moveEntryBlockRows(EntryProp prop, int[] formIndexs, int toIndex, String direct) {
        if (getCacheRepository().isTableCacheAndSpiltPage(prop.getName())) {
            getCacheRepository().moveEntryBlockRows(prop, formIndexs, toIndex, direct);
            return;
        }
        DynamicObjectCollection cols = getEntry(prop.getName());
        // The removed-items flag is saved here and written back at the end, so a move built from
        // removals and re-adds leaves the flag as it was before the move.
        Boolean removedFlag = ((DynamicObject) cols.getParent()).getDataEntityState().getRemovedItems();
        List<DynamicObject> rows = new ArrayList<>(formIndexs.length);
        DynamicObject toDynamicObject = null, fromDynamicObject;
        Object pid, pid0 = null;
        /** 该循环处理树型节点插拔逻辑 */
        for (int i = 0; i < formIndexs.length; i++) {
            fromDynamicObject = cols.get(formIndexs[i]);
            // Parent ids change only for tree entries, and only when a drag direction is given.
            if (prop instanceof ITreeEntryProp && StringUtils.isNotEmpty(direct)) {
                pid = fromDynamicObject.get("pid");
                // The first moved row fixes the reference parent id and the target row for the
                // whole batch.
                if (i == 0) {
                    pid0 = pid;
                    toDynamicObject = cols.get(toIndex);
                }
                // 是否移动到同一父节点索引下
                if (pid0 != null && pid != null && pid.toString().equals(pid0.toString()) || pid0 == null && pid == null) {
                    // top,down,滑入则设置父节点
                    if (DragRowPosition.BOTTOM.getValue().equals(direct) || DragRowPosition.TOP.getValue().equals(direct)) {
                        // Only rows whose parent id matches the first row's are re-parented (ids
                        // compared as strings, or both null); TOP or BOTTOM gives the row the
                        // target's parent, which makes it the target's sibling.
                        fromDynamicObject.set("pid", toDynamicObject.get("pid"));
                    } else if (DragRowPosition.INTO.getValue().equals(direct)) {
                        // INTO makes the target row the new parent.
                        fromDynamicObject.set("pid", toDynamicObject.getPkValue());
                    }
                }
            }
            rows.add(fromDynamicObject);
        }
        // Rows are inserted at toIndex + 1 below, so TOP first steps back one place to land before
        // the target rather than after it.
        if (DragRowPosition.TOP.getValue().equals(direct)) {
            toIndex--;
        }
        // 删除逻辑
        for (int i = formIndexs.length - 1; i >= 0; i--) {
            // Removal runs from the last index to the first so earlier indexes stay valid, which
            // needs formIndexs in ascending order; each removed row at or before toIndex moves the
            // target up one. Example: moving rows 1 and 3 to 5 removes 3, then 1, leaving toIndex
            // at 3.
            cols.remove(formIndexs[i]);
            if (formIndexs[i] <= toIndex) {
                toIndex--;
            }
        }
        // 插入逻辑
        for (int i = formIndexs.length - 1; i >= 0; i--) {
            // Inserting from the last row to the first at the same index keeps the moved rows in
            // their original order; in the example they land at 4 and 5, right after the old row
            // 5, which now sits at index 3.
            cols.add(toIndex + 1, rows.get(i));
        }
        int start = cols.getStartRowIndex();
        // seq is renumbered from the start row index after the rows are back in place.
        resetSeq(start, cols, cols.getDynamicObjectType());
        ((DynamicObject) cols.getParent()).getDataEntityState().setRemovedItems(removedFlag);
    }

	/**
	 * 将两行的内容或则说数据互相交换
	 *
	 */
	@Override
	public void swapEntryRow(String entryName, int rowIndex1, int rowIndex2) {
		if (getCacheRepository().isTableCacheAndSpiltPage(entryName)) {
			getCacheRepository().swapEntryRow(entryName, rowIndex1, rowIndex2);
			return;
		}

		DynamicObjectCollection col = getEntry(entryName);
		int start = col.getStartRowIndex();

		// The row indexes are absolute and are turned into list indexes with the start row index.
		DynamicObject row1 = col.get(rowIndex1 - start);
		DynamicObject row2 = col.get(rowIndex2 - start);
		col.set(rowIndex1 - start, row2);
		col.set(rowIndex2 - start, row1);
		// seq comes from the absolute index, so swapping rows 3 and 7 gives the row now at 7 seq 8
		// and the row now at 3 seq 4.
		row1.set("seq", rowIndex2 + 1);
		row2.set("seq", rowIndex1 + 1);
	}

	/**
	 * 找到与指定的字段有关的实体
	 *
	 */
	@Override
	public DynamicObject getDataEntityByField(IDataEntityProperty prop, int rowIndex, int parentRowIndex) {
		// How far the field's owner sits below the main entity type decides the level: parent1
		// means a header field, parent2 an entry field, parent3 a sub-entry field, and parent4 a
		// field one level below a sub-entry.
		IDataEntityType parent1 = prop.getParent();
		IDataEntityType parent2 = parent1 != null ? parent1.getParent() : null;
		IDataEntityType parent3 = parent2 != null ? parent2.getParent() : null;
		IDataEntityType parent4 = parent3 != null ? parent3.getParent() : null;

		if (parent1 instanceof MainEntityType) {
			// 基础字段的parentEntity是dataEntity
			return dataEntity;
		}

        if (parent2 instanceof MainEntityType) {
            String entryName = prop.getParent().getName();
            // For an entry field, rowIndex is the entry row and parentRowIndex is not used.
            return getEntryRow(entryName, rowIndex);
        }

		if (parent3 instanceof MainEntityType) {
			// 子单据体的子实体
			IDataEntityType entryType = parent2;
			IDataEntityType subEntryType = parent1;
			String entryTypeName = null;
			if (entryType != null && StringUtils.isNotEmpty(entryType.getName())) {
				entryTypeName = entryType.getName();
			}

			String subEntryTypeName = null;
			if (entryType != null && StringUtils.isNotEmpty(subEntryType.getName())) {
				subEntryTypeName = subEntryType.getName();
			}
			// A negative parentRowIndex means the entry's currently selected row is used.
			if (parentRowIndex < 0) {
				parentRowIndex = model.getEntryCurrentRowIndex(entryTypeName);
			}
			// 当前单据体行
			DynamicObject entryRow = getEntryRow(entryTypeName, parentRowIndex);
			if (entryRow == null) {
				return null;
			}

			// 子实体子实体的字段
			IDataEntityProperty subEntryProp = model.getProperty(subEntryTypeName);
			DynamicObjectCollection subEntryRows = (DynamicObjectCollection) subEntryProp.getValueFast(entryRow);

			int subEntryRowIndex = rowIndex;
			// A sub-entry index out of range falls through to the null return at the end.
			if (subEntryRows.size() > subEntryRowIndex && subEntryRowIndex >= 0) {
				return subEntryRows.get(subEntryRowIndex);
			}
		} else if (parent4 instanceof MainEntityType) {
			// At this depth rowIndex addresses the innermost collection, parentRowIndex the
			// sub-entry row, and the entry row is always the model's current row for that entry.
			IDataEntityType entryType = parent3;
			IDataEntityType subEntryType = parent2;
			IDataEntityType linkEntryType = parent1;
			String entryTypeName = null;
			if (entryType != null && StringUtils.isNotEmpty(entryType.getName())) {
				entryTypeName = entryType.getName();
			}

			String subEntryTypeName = null;
			if (entryType != null && StringUtils.isNotEmpty(subEntryType.getName())) {
				subEntryTypeName = subEntryType.getName();
			}

			// 当前单据体行
			int entryRowIndex = model.getEntryCurrentRowIndex(entryTypeName);

			// An entry type with no name leads to a null result.
			if (entryTypeName == null) {
				return null;
			}
			DynamicObject entryRow = getEntryRow(entryTypeName, entryRowIndex);
			if (entryRow == null) {
				return null;
			}

			// 子实体行实体
			DynamicObjectCollection subEntryRows = entryRow.getDynamicObjectCollection(subEntryTypeName);

			// 当前子单据体行
			int subEntryRowIndex = parentRowIndex >= 0 ? parentRowIndex
					: model.getEntryCurrentRowIndex(subEntryTypeName);

			// When parentRowIndex is negative, the sub-entry's current row is used before this
			// range check.
			if (subEntryRows.size() > subEntryRowIndex && subEntryRowIndex >= 0) {
				DynamicObject subEntryRow = subEntryRows.get(subEntryRowIndex);

				// 子实体的子实体的字段
				DynamicObjectCollection linkEntryRows = subEntryRow
						.getDynamicObjectCollection(linkEntryType.getName());

				// 取子实体子实体的指定的行
				int linkEntryRowIndex = rowIndex;
				if (linkEntryRows.size() > linkEntryRowIndex && linkEntryRowIndex >= 0) {
					return linkEntryRows.get(linkEntryRowIndex);
				}
			}
		}
		return null;
	}

	/**
	 * 获取表格单据体行数
	 *
	 */
	@Override
	public int getEntryRowCount(String entryKey) {
		// For a paged entry only part of the rows is held locally, so the cache repository
		// supplies the count; otherwise the collection's getRowCount is used instead of its size.
		if (getCacheRepository().isTableCacheAndSpiltPage(entryKey)) {
			return getCacheRepository().getEntryRowCount(entryKey);
		}
		DynamicObjectCollection col = getEntry(entryKey);
		if (col == null) {
			// A sub-entry without a parent row counts as empty.
			return 0;
		}
		return col.getRowCount();
	}

	public DynamicObject getAll() {
		return dataEntity;
	}

	/**
	 * 删除指定行的单据体实体，并重新分配 seq
	 */
	public void deleteEntryRow(String entryKey, int rowIndex) {
		if (!getCacheRepository().isTableCacheAndSpiltPage(entryKey)) {
			DynamicObjectCollection collection = getEntry(entryKey);
			// A missing or empty collection is ignored and the removed flag is not set.
			if (collection == null || collection.size() == 0) {
				return;
			}
			int start = collection.getStartRowIndex();
			collection.remove(rowIndex - start);
			// Filter keys are removed by absolute row index before seq is renumbered.
			entryFilterHandler.removeRK(entryKey, new int[] { rowIndex });
			resetSeq(start, collection, collection.getDynamicObjectType());
			// Flags the root entity so the next updateCache stores the deletion.
			this.setRemovedItemFlag(true);
		} else {
			getCacheRepository().deleteEntryRow(entryKey, rowIndex);
		}
	}

	/**
	 * 删除单据体的一（多）行
	 *
	 */
	@Override
	public void deleteEntryRows(String entryKey, int[] rows) {
		if (!getCacheRepository().isTableCacheAndSpiltPage(entryKey)) {
			DynamicObjectCollection col = getEntry(entryKey);
			// The sorted copy leaves the caller's array unchanged; removing from the largest index
			// down keeps the smaller ones valid, so rows {1, 4} remove 4 first and then 1.
			int[] sorted_rows = Arrays.copyOf(rows, rows.length);
			Arrays.sort(sorted_rows);
			// 从后往前删除，避免下标错位
			int start = col.getStartRowIndex();
			for (int i = rows.length - 1; i >= 0; i--) {
				col.remove(sorted_rows[i] - start);
			}
			// The filter handler receives the original, unsorted array.
			entryFilterHandler.removeRK(entryKey, rows);
			// 重置序号
			resetSeq(start, col, col.getDynamicObjectType());
			// An empty array still renumbers seq but leaves the removed flag untouched.
			if (rows.length > 0) {
				this.setRemovedItemFlag(true);
			}
		} else {
			getCacheRepository().deleteEntryRows(entryKey, rows);
		}
	}

	/**
	 * 重置某些属性，如删除后的序号 seq
	 *
	 */
	private List<DynamicObject> resetSeq(int start, DynamicObjectCollection cols,
			IDataEntityType itemType) {
		// An entry type without a seq property is left unchanged. Values start at start + 1, so a
		// collection whose start row index is 20 gets seq 21, 22 and so on, matching absolute row
		// numbers.
		IDataEntityProperty propSeq = itemType.getProperties().get("seq");
		if (propSeq != null) {
			for (int i = 0; i < cols.size(); i++) {
				propSeq.setValueFast(cols.get(i), start + i + 1);
			}
		}
		return cols;
	}

	/**
	 * 删除单据体数据
	 *
	 */
	@Override
	public void deleteEntryData(String entryKey) {
		// For a paged entry the cache repository clears its copy and the local rows are cleared
		// too; filter keys and the removed flag are handled only on the local path.
		if (getCacheRepository().isTableCacheAndSpiltPage(entryKey)) {
			getCacheRepository().deleteEntryData(entryKey);
			DynamicObjectCollection col = getEntry(entryKey);
			col.clear();
		} else {
			DynamicObjectCollection col = getEntry(entryKey);
			col.clear();
			entryFilterHandler.clearFilterRKList(entryKey);
			// 标记为已删除
			this.setRemovedItemFlag(true);
		}
	}

	/**
	 * 返回指定的单据体实体行
	 *
	 */
	@Override
	public DynamicObject getEntryRow(String entryKey, int rowIndex) {
		// A null key, which getDataEntityByField can pass when an entry type has no name, returns
		// null.
		if(entryKey==null){
			return null;
		}
		IDataEntityProperty prop = model.getProperty(entryKey);
		// A sub-entry row is read from the parent entry's selected row, found by recursion, so the
		// model's current parent row decides which child collection is used.
		if (prop.getParent() instanceof EntryType) {
			String parentName = prop.getParent().getName();
			int parentIndex = model.getEntryCurrentRowIndex(parentName);
			DynamicObject parentRow = getEntryRow(parentName, parentIndex);
			if (parentRow == null) {
				return null;
			}
			DynamicObjectCollection coll = (DynamicObjectCollection) prop.getValueFast(parentRow);
			int start = coll.getStartRowIndex();
			return coll.get(rowIndex - start);
		}

		if (prop instanceof EntryProp) {
			// Rows of a paged entry outside the first loaded batch, as isInBatch1 reports, come
			// from the cache repository; rows inside it are read locally.
			if (getCacheRepository().isTableCacheAndSpiltPage(prop.getName()) && !getCacheRepository()
					.isInBatch1(prop.getName(), rowIndex)) {
				return getCacheRepository().getEntryRow(entryKey, rowIndex);
			}
			// 一般单据
			DynamicObjectCollection cols = (DynamicObjectCollection) prop.getValueFast(dataEntity);
			// 按起始行号换算集合下标
			int start = cols.getStartRowIndex();
			// Example: start 50 and rowIndex 53 give list index 3; an index outside the loaded
			// rows returns null.
			rowIndex = rowIndex - start;
			if (rowIndex < cols.size() && rowIndex >= 0) {
				return cols.get(rowIndex);
			} else {
				return null;
			}
		}
		// A property that is neither an entry nor inside one yields null.
		return null;
	}

	/**
	 * Same as the two-argument overload, except the parent row can be given; -1 selects the parent
	 * entry's current row.
	 */
	@Override
	public DynamicObject getEntryRow(String entryKey, int rowIndex, int parentRowIndex) {
		IDataEntityProperty prop = model.getProperty(entryKey);
		if (prop.getParent() instanceof EntryType) {
			String parentName = prop.getParent().getName();
			if (parentRowIndex == -1) {
				parentRowIndex = model.getEntryCurrentRowIndex(parentName);
			}
			DynamicObject parentRow = getEntryRow(parentName, parentRowIndex);
			if (parentRow == null) {
				return null;
			}
			DynamicObjectCollection coll = (DynamicObjectCollection) prop.getValueFast(parentRow);
			// 按起始行号换算集合下标
			int start = coll.getStartRowIndex();
			return coll.get(rowIndex - start);
		}

		if (prop instanceof EntryProp) {
			if (getCacheRepository().isTableCacheAndSpiltPage(prop.getName()) && !getCacheRepository()
					.isInBatch1(prop.getName(), rowIndex)) {
				return getCacheRepository().getEntryRow(entryKey, rowIndex);
			}
			// 一般单据
			DynamicObjectCollection cols = (DynamicObjectCollection) prop.getValueFast(dataEntity);
			// 按起始行号换算集合下标
			int start = cols.getStartRowIndex();
			rowIndex = rowIndex - start;
			if (rowIndex < cols.size() && rowIndex >= 0) {
				return cols.get(rowIndex);
			} else {
				return null;
			}
		}
		return null;
	}

	/**
	 * 返回指定的单据或子单据体
	 *
	 */
	@Override
	public DynamicObjectCollection getEntry(String entryKey) {
		IDataEntityProperty prop = model.getProperty(entryKey);
		// A sub-entry collection comes from the parent entry's current row and is null when that
		// row is missing, which callers such as addNewRows and getEntryRowCount check for.
		if (prop.getParent() instanceof EntryType) {
			// 子单据体
			String parentName = prop.getParent().getName();
			int parentIndex = model.getEntryCurrentRowIndex(parentName);
			DynamicObject parentRow = getEntryRow(parentName, parentIndex);
			if (parentRow == null) {
				return null;
			}
			return (DynamicObjectCollection) prop.getValueFast(parentRow);
		}
		// 一般单据体
		return (DynamicObjectCollection) prop.getValueFast(dataEntity);
	}

	/**
	 * 获取根实体
	 *
	 */
	@Override
	public DynamicObject getRootEntity() {
		return this.dataEntity;
	}

	/**
	 * 获取制定范围的实体集合
	 */
	@Override
	public DynamicObject[] getEntry(String entryKey, int startRowIndex, int endRowIndex) {

		// endRowIndex is exclusive; the cache repository is used only when the last requested row,
		// endRowIndex - 1, lies outside the first batch of a paged entry.
		if (getCacheRepository().isTableCacheAndSpiltPage(entryKey) && !getCacheRepository()
				.isInBatch1(entryKey, endRowIndex - 1)) {
			return getCacheRepository().getEntry(entryKey, startRowIndex, endRowIndex);
		}

		DynamicObjectCollection cols = getEntry(entryKey);
		// Returns an empty array when there is no collection, no rows, or an empty loaded window
		// that starts after row 0.
		if (cols == null || cols.getRowCount() == 0 || (cols.size() == 0 && cols.getStartRowIndex() > 0)) {
			return new DynamicObject[0];
		}
		// 按起始行号换算集合下标
		int startRow = startRowIndex - cols.getStartRowIndex();
		int endRow = endRowIndex - cols.getStartRowIndex();
		List<DynamicObject> ret;
		// When the range covers exactly the loaded rows, the collection itself is converted and no
		// sub-list is built.
		if (startRow == 0 && endRow == cols.size()) {
			ret = cols;
		} else {
			// endRow is cut to the loaded size, so asking for rows 0 to 100 of a 30-row entry
			// returns 30 rows; startRow is not adjusted.
			if (endRow > cols.size()) {
				endRow = cols.size();
			}
			ret = cols.subList(startRow, endRow);
		}

		return ret.toArray(new DynamicObject[ret.size()]);
	}

	/**
	 * Sets the flag on the root entity's state; updateCache later copies it to the model cache.
	 */
	public void setRemovedItemFlag(Boolean b) {
		dataEntity.getDataEntityState().setRemovedItems(b);
	}

	@Override
	public void release() {
		// Drops only the entity reference; the cache repository and filter handler are kept.
		dataEntity = null;
	}

	@Override
	public void cacheExpireAfter(int timeout) {
	}

	@Override
	public boolean isExistDataEntity() {
		return this.dataEntity != null;
	}

	@Override
	public void filterEntry(String entryKey, EntryQueryParam queryParam) {
		// Any table-cached entry is filtered by the cache repository, paged or not; otherwise the
		// handler filters the full local collection.
		if (getCacheRepository().isTableCache()) {// 这里不用判断是否分页buff或者切换过分页，只要是表格就转发
			getCacheRepository().filterEntry(entryKey, queryParam);
		} else {
			entryFilterHandler.filterEntry(entryKey, queryParam, getEntry(entryKey));
		}
	}

	@Override
	public List<Object> searchEntryFieldData(String entryKey, EntryQueryParam queryParam, int startRowIndex,
			int endRowIndex) {
		if (getCacheRepository().isTableCache()) {// 这里不用判断是否分页buff或者切换过分页，只要是表格就转发
			return getCacheRepository().searchEntryFieldData(entryKey, queryParam, startRowIndex, endRowIndex);
		}
		return entryFilterHandler.searchEntryFieldData(entryKey, queryParam, getEntry(entryKey), startRowIndex,
				endRowIndex);
	}

	@Override
	public int getFilterEntryRowCount(String entryKey) {
		if (getCacheRepository().isTableCache()) {// 这里不用判断是否分页buff或者切换过分页，只要是表格就转发
			return getCacheRepository().getFilterEntryRowCount(entryKey);
		}

		// Without a filter-and-sort mode the count is the plain row count, which still respects
		// paging.
		if (model.isFilterAndSortModel(entryKey)) {
			return entryFilterHandler.getFilterEntryRowCount(entryKey, getEntry(entryKey));
		}
		return getEntryRowCount(entryKey);
	}

	@Override
	public DynamicObject[] getFilterEntryRows(String entryKey, int startRowIndex, int endRowIndex) {
		if (getCacheRepository().isTableCache()) {// 这里不用判断是否分页buff或者切换过分页，只要是表格就转发
			return getCacheRepository().getFilterEntryRows(entryKey, startRowIndex, endRowIndex);
		}

		boolean isFilterAndSortModel = model.isFilterAndSortModel(entryKey);
		if (isFilterAndSortModel) {
			return entryFilterHandler.getFilterEntryRows(entryKey, startRowIndex, endRowIndex, getEntry(entryKey));
		}
		// Without filtering, the range read goes through getEntry, which may still forward paged
		// rows to the cache repository.
		return getEntry(entryKey, startRowIndex, endRowIndex);
	}

	@Override
	public List<Integer> getFilterEntryRowKeys(String entryKey, int startRowIndex, int endRowIndex) {
		if (getCacheRepository().isTableCache()) {// 这里不用判断是否分页buff或者切换过分页，只要是表格就转发
			return getCacheRepository().getFilterEntryRowKeys(entryKey, startRowIndex, endRowIndex);
		}
		return entryFilterHandler.getFilterEntryRowKeys(entryKey, startRowIndex, endRowIndex);
	}

	@Override
	public List<Integer> getFilterIndexByRowKeys(String entryKey, List<Integer> rowkeyList) {
		if (getCacheRepository().isTableCache()) {// 这里不用判断是否分页buff或者切换过分页，只要是表格就转发
			return getCacheRepository().getFilterIndexByRowKeys(entryKey, rowkeyList);
		}

		boolean isFilterAndSortModel = model.isFilterAndSortModel(entryKey);
		if (isFilterAndSortModel) {
			return entryFilterHandler.getFilterIndexByRowKeys(entryKey, rowkeyList);
		}

		// Without a filter-and-sort mode the row keys are returned unchanged.
		return rowkeyList;
	}

	@Override
	public List<Integer> filterSortByRowKeys(String entryKey, List<Integer> rowkeyList) {
		if (getCacheRepository().isTableCache()) {// 这里不用判断是否分页buff或者切换过分页，只要是表格就转发
			return getCacheRepository().filterSortByRowKeys(entryKey, rowkeyList);
		}

		boolean isFilterAndSortModel = model.isFilterAndSortModel(entryKey);
		if (isFilterAndSortModel) {
			return entryFilterHandler.filterSortByRowKeys(entryKey, rowkeyList);
		}

		return rowkeyList;
	}

	@Override
	public boolean isFilterAndSortModel(String entryKey) {
		if (getCacheRepository().isTableCache()) {// 这里不用判断是否分页buff或者切换过分页，只要是表格就转发
			return getCacheRepository().isFilterAndSortModel(entryKey);
		}
		return entryFilterHandler.isFilterAndSortModel(entryKey);
	}

	@Override
	public EntryQueryParam getEntryQueryParam(String entryKey) {
		if (getCacheRepository().isTableCache()) {// 这里不用判断是否分页buff或者切换过分页，只要是表格就转发
			return getCacheRepository().getEntryQueryParam(entryKey);
		}
		return entryFilterHandler.getEntryQueryParam(entryKey);
	}

	/**
	 * 判断是否是只读数据进行操作
	 *
	 */
	private boolean isReadonlyOpMethod() {
		OperationContext context = OperationContext.get();
		if (context != null) {
			String opMethod = context.getOpMethod();
			// Only the getLookUpList operation counts as read-only; a missing context or any other
			// method gives false.
			if (StringUtils.isNotEmpty(opMethod) && "getLookUpList".equals(opMethod)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public List<Object> getAlreadyDelEntryRows(String entryKey) {
		if (getCacheRepository().isTableCache()) {
			return getCacheRepository().getAlreadyDelEntryRows(entryKey);
		}
		// Without a table cache this returns null, so callers must handle a null list.
		return null;
	}
}
