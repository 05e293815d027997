/*
 * Stores a form data model's data: the root object, entry (单据体) rows and sub-entry (子单据体) rows.
 * Entry operations go to a cache created on first use, either a RedisModelCache or a
 * TableModelCache depending on model.useTableCache(). Sub-entry operations instead change the
 * DynamicObjectCollection held by the parent entry's current row. After such a change they set the
 * parent row's last-dirty bit for that property, renumber seq and update entryFilterHandler's
 * row-key list. Almost every public method branches on whether model.getProperty(entryKey) is a
 * SubEntryProp, so the parent entry's current row must be set before sub-entry rows are read or
 * changed.
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.IModelCache;
import kd.bos.entity.cache.RedisModelCache;
import kd.bos.entity.cache.TableModelCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ITreeEntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.control.DragRowPosition;

/**
 * @Description 模型数据的仓库.
 */
class DataModelCacheRepository implements IDataModelRepository {

	/**
	 * Stays null until getCache is first called; updateCache uses that null to skip storing when
	 * nothing ever loaded the cache.
	 */
	private IModelCache cache;
	// 依赖于模型
	private AbstractFormDataModel model;

	/**
	 * Holds the sub-entry row keys and filter/sort state that the insert, delete and filter-query
	 * methods keep in step with the collections; filterEntry and searchEntryFieldData build their
	 * own handler instead of using this one.
	 */
	private EntryFilterHandler entryFilterHandler;

	/**
	 * Null means not yet asked; isTableCache fills it once from the model, and getCache,
	 * getMaxSeqInBatch1 and getAlreadyDelEntryRows rely on it.
	 */
	private Boolean tableCache = null; //是否使用表缓存

	public DataModelCacheRepository(AbstractFormDataModel model) {

		this.model = model;
		this.entryFilterHandler = new EntryFilterHandler(model);
	}

	protected AbstractFormDataModel getModel() {
		return model;
	}

	/**
	 * Picks the cache implementation once and keeps it, so a later change in what the model
	 * reports does not switch implementations.
	 */
	protected IModelCache getCache() {
		if (cache == null) {

			if (!isTableCache()) {
				cache = new RedisModelCache(this.model, model.getDataEntityType(), this.model.getPageId());
			} else {
				cache = new TableModelCache(this.model, model.getDataEntityType(), this.model.getPageId());
			}
		}
		return cache;
	}

	@Override
	public void updateCache(String pageId) {

		// Nothing is stored if the cache was never created, if it reports no changes, or if the
		// entity type has no properties.
		if (cache != null && getCache().isChanged() && model.getDataEntityType().getProperties().size() > 0) {
			getCache().storeChanged();
		}
	}

	@Override
	public void addNewRows(String entryKey, DynamicObject[] entryRows) {
		// For a sub-entry the rows go into the current parent row's collection; when there is no
		// such row getEntry returns null and the rows are not added.
		IDataEntityProperty prop = model.getProperty(entryKey);
		// 子单据体
		if (prop instanceof SubEntryProp) {
			DynamicObjectCollection cols = getEntry(entryKey);
			if (cols != null) {
				for (DynamicObject entryRow : entryRows) {
					// Each row's seq must already be set, because the handler gets its zero-based
					// position seq - 1 (seq 5 gives 4).
					cols.add(entryRow);
					// 更新显示序号信息
					entryFilterHandler.appendRK(entryKey, entryRow.getInt("seq") - 1);
				}
			}
		}
		// 单据体
		else {
			getCache().appendEntryRows(entryKey, entryRows);
		}
	}

	@Override
	public void insertEntryRow(String entryKey, int row, DynamicObject[] entryRows) {

		IDataEntityProperty prop = model.getProperty(entryKey);

		// 子单据体
		if (prop instanceof SubEntryProp) {
			// Inserting first matters: insertSubEntryRowsCacheHandle renumbers seq, and the
			// handler below reads the renumbered value.
			insertSubEntryRowsCacheHandle((SubEntryProp) prop, row, entryRows);
			
			// Each inserted row's zero-based position gets its row key, in order, as in the
			// cache stores.
			for (DynamicObject entryRow : entryRows) {
				//更新显示序号信息
				entryFilterHandler.insertRkBefore(prop.getName(), entryRow.getInt("seq") - 1);
			}
		}
		// 单据体
		else {
			getCache().insertEntryRows(prop.getName(), row, entryRows);
		}
	}

	@Override
	public void insertEntryRow(EntryProp prop, int row, DynamicObject entryRow) {

		// 子单据体
		if (prop instanceof SubEntryProp) {
			// Same order as the array form: insert and renumber, then read the new seq for the
			// handler.
			insertSubEntryRowsCacheHandle(prop, row, new DynamicObject[]{entryRow});
			//更新显示序号信息
			entryFilterHandler.insertRkBefore(prop.getName(), entryRow.getInt("seq") - 1);
		}
		// 单据体
		else {
			getCache().insertEntryRows(prop.getName(), row, new DynamicObject[]{entryRow});
		}
	}

	@Override
	public void appendEntryRows(EntryProp prop, int row, DynamicObject[] entryRows) {

		// 子单据体
		if (prop instanceof SubEntryProp) {
			insertSubEntryRowsCacheHandle(prop, row, entryRows);
			//更新显示序号信息
			int[] rows = new int[entryRows.length];
			for (int i = 0; i < entryRows.length; i++) {
				rows[i] = entryRows[i].getInt("seq") - 1;
			}
			entryFilterHandler.insertRkAfter(prop.getName(), rows);
		}
		// 单据体
		else {
			getCache().appendEntryRows(prop.getName(), row, entryRows);
		}
	}

	/**
	 * row is an absolute row index and the collection can start at getStartRowIndex, so row i goes
	 * to list position row - start + i; with start 0, row 2 and two rows they land at 2 and 3 and
	 * the old rows move down. It then sets the parent row's dirty bit at the property ordinal and
	 * renumbers seq from start + 1.
	 */
	private void insertSubEntryRowsCacheHandle(EntryProp prop, int row, DynamicObject[] entryRows) {
		DynamicObjectCollection cols = getEntry(prop.getName());
		int start = cols.getStartRowIndex();
		for (int i = 0; i < entryRows.length; i++) {
			cols.add(i + row - start, entryRows[i]);
		}
		((DynamicObject) cols.getParent()).getLastDirty().set(prop.getOrdinal(), true);

		// 重排多余的序号
		resetSeq(start, cols, cols.getDynamicObjectType());
	}

	/**
	 * <p>根据属性，取出对应的DataEntity对象，可能是单据体的某一条记录，也可能是子单据体的某一条记录，该方法会在值属性查询、设置中进行调用<br>
	 * prop的层次最多为4层（根，单据体，子单据体，字段）
	 * 
	 * @param prop
	 *            属性
	 * @param rowIndex
	 *            取当前行索引对应的实体数据
	 * @param parentRowIndex
	 *            取上一级的当前行索引及相应实体数据
	 * @return 返回属性所对应的类对象
	 */
	@Override
	public DynamicObject getDataEntityByField(IDataEntityProperty prop, int rowIndex, int parentRowIndex) {
		// Counts how many parent levels lie between the field and the MainEntityType. One level
		// means a header field and returns the root. Two levels means an entry field at rowIndex
		// of that entry. Three levels means a sub-entry field, with parentRowIndex choosing the
		// entry row. Four levels means a linked entry under a sub-entry.
		DynamicObject dyn = null;
		IDataEntityType parent1 = prop.getParent();
		IDataEntityType parent2 = (parent1 != null) ? parent1.getParent() : null;
		IDataEntityType parent3 = (parent2 != null) ? parent2.getParent() : null;
		IDataEntityType parent4 = (parent3 != null) ? parent3.getParent() : null;
		if (parent1 instanceof MainEntityType) {
			dyn = getCache().getRootDataEntity();
		} else if (parent2 instanceof MainEntityType) {
			String entryName = prop.getParent().getName();
			dyn = getCache().getEntryRowDataEntity(entryName, rowIndex);
		} else if (parent3 instanceof MainEntityType) {
			DynamicObjectCollection cols = getSubEntryEntities(prop.getParent(), parentRowIndex);
			// 取到空集合且rowIndex为0时，返回null
			if (cols != null && (cols.size() != 0 || rowIndex != 0)) {
				dyn = cols.get(rowIndex);
			}
		} else if (parent4 instanceof MainEntityType) {

			// 层次为4层:根->单据体->子单据体->连接字段的子单据体
			IDataEntityType entryType = parent3;
			IDataEntityType subEntryType = parent2;
			IDataEntityType linkEntryType = parent1;
			String entryTypeName = null;
			String subEntryTypeName = null;
			if (entryType != null) {
				entryTypeName = entryType.getName();
			}
			if (subEntryType != null) {
				subEntryTypeName = subEntryType.getName();
			}
			// At four levels the entry row is always the entry's current row; parentRowIndex
			// selects the sub-entry row instead.
			int entryRowIndex = model.getEntryCurrentRowIndex(entryTypeName);
			DynamicObject entryRow = getCache().getEntryRowDataEntity(entryTypeName, entryRowIndex);
			if (entryRow == null) {
				return null;
			}
			DynamicObjectCollection subEntryRows = entryRow.getDynamicObjectCollection(subEntryTypeName);
			// A negative parentRowIndex falls back to the sub-entry's current row.
			int subEntryRowIndex = (parentRowIndex >= 0) ? parentRowIndex
					: model.getEntryCurrentRowIndex(subEntryTypeName);
			// An out-of-range sub-entry or link index returns null rather than throwing.
			if (subEntryRows.size() > subEntryRowIndex && subEntryRowIndex >= 0) {
				DynamicObject subEntryRow = subEntryRows.get(subEntryRowIndex);
				DynamicObjectCollection linkEntryRows = subEntryRow
						.getDynamicObjectCollection(linkEntryType.getName());
				int linkEntryRowIndex = rowIndex;
				if (linkEntryRows.size() > linkEntryRowIndex && linkEntryRowIndex >= 0) {
					return linkEntryRows.get(linkEntryRowIndex);
				} else {
					return null;
				}
			} else {
				return null;
			}
		}
		return dyn;
	}

	/**
	 * A negative parentRowIndex means the parent entry's current row. The collection is read as
	 * the sub-entry property's value on that row, and null is returned when the entry row is not
	 * found.
	 */
	private DynamicObjectCollection getSubEntryEntities(IDataEntityType subEntryType, int parentRowIndex) {
		String entryName = subEntryType.getParent().getName();
		if (parentRowIndex < 0) {
			parentRowIndex = model.getEntryCurrentRowIndex(entryName);
		}
		DynamicObject entryRow = getCache().getEntryRowDataEntity(entryName, parentRowIndex);
		if (entryRow == null) {
			return null;
		}
		IDataEntityProperty subEntryProp = model.getProperty(subEntryType.getName());
		return (DynamicObjectCollection) subEntryProp.getValueFast(entryRow);
	}

	/**
	 * 获取单据体的总数量
	 */
	@Override
	public int getEntryRowCount(String entryKey) {
		// For a sub-entry this is the count for the current parent row's collection, or 0 when
		// there is none.
		IDataEntityProperty prop = model.getProperty(entryKey);
		// 子单据体
		if (prop instanceof SubEntryProp) {
			DynamicObjectCollection col = getEntry(entryKey);
			if (col == null) {
				return 0;
			}
			return col.getRowCount();
		}
		// 单据体
		else {
			return getCache().getEntryRowCount(entryKey);
		}
	}

	/**
	 * 获取模型的所有数据
	 * 
	 * @return
	 */
	public DynamicObject getAll() {

		// An entity type with no properties gets a fresh empty instance, and the cache is never
		// created for it.
		if (model.getDataEntityType().getProperties().isEmpty()) {
			return (DynamicObject) model.getDataEntityType().createInstance();
		}
		return getCache().getAll();
	}

	/**
	 * 移动单据体的连续行<br>
	 * 
	 * @param prop
	 * @param startIndex
	 * @param len
	 * @param toIndex
	 */
	@Override
	public void moveEntryBlockRows(EntryProp prop, int startIndex, int len, int toIndex) {
		// startIndex and toIndex are used directly as list positions here, unlike the insert
		// paths, which subtract the start row index. The rows are copied out first so each one can
		// be reinserted after its removal.
		if (prop instanceof SubEntryProp) {
			DynamicObjectCollection cols = getEntry(prop.getName());
			int start = cols.getStartRowIndex();
			List<DynamicObject> rows = new ArrayList<DynamicObject>(len);
			for (int i = 0; i < len; i++) {
				rows.add(cols.get(startIndex + i));
			}
			boolean down = toIndex > startIndex;
			for (int i = 0; i < len; i++) {
				cols.remove(down ? startIndex : startIndex + i);
				cols.add(down ? toIndex : toIndex + i, rows.get(i));
			}
			((DynamicObject) cols.getParent()).getLastDirty().set(prop.getOrdinal(), true);

			// 重排多余的序号
			resetSeq(start, cols, cols.getDynamicObjectType());
		} else {
			getCache().moveEntryBlockRows(prop.getName(), startIndex, len, toIndex);
		}
	}

	/**
	 * 移动单据体的多行<br>
	 * 
	 * @param prop
	 *            分录类型
	 * @param formIndexs
	 *            拖拽行的下标[1，2，3，4，5，6]
	 * @param toIndex
	 */
	public void moveEntryBlockRows(EntryProp prop, int[] formIndexs, int toIndex) {
		moveEntryBlockRows(prop, formIndexs, toIndex, null);
	}

	/**
	 * 移动单据体的多行<br>
	 * 
	 * @param prop
	 *            分录类型
	 * @param formIndexs
	 *            拖拽行的下标[1，2，3，4，5，6]
	 * @param toIndex
	 * @param direct
	 *            移动方向：{@link DragRowPosition}
	 */
	@Override
	public void moveEntryBlockRows(EntryProp prop, int[] formIndexs, int toIndex, String direct) {

		// 子单据体
		if (prop instanceof SubEntryProp) {
			// Without a tree entry and a direction, rows are only reordered. With them, rows that
			// share the first moved row's pid are re-parented; rows with any other pid keep it and
			// move along in the block.
			DynamicObjectCollection cols = getEntry(prop.getName());
			int start = cols.getStartRowIndex();
			List<DynamicObject> rows = new ArrayList<DynamicObject>(formIndexs.length);
			DynamicObject toDynamicObject = null;// 获取移动到第几行
			Object pid0 = null;// 获取之前的pid
			for (int i = 0; i < formIndexs.length; i++) {
				DynamicObject fromDynamicObject = cols.get(formIndexs[i]);// 获取之前的
				if (prop instanceof ITreeEntryProp && StringUtils.isNotEmpty(direct)) {
					Object pid = fromDynamicObject.get("pid");
					if (i == 0) {
						pid0 = pid;// 第一行的pid0
						toDynamicObject = cols.get(toIndex);// 获取移动到第几行
					}

					// The pids are compared as strings so equal keys of different object types
					// still match; two null pids, meaning top-level rows, also match.
					if ((pid0 != null && pid != null && pid.toString().equals(pid0.toString()))
							|| (pid0 == null && pid == null)) {
						if (DragRowPosition.BOTTOM.getValue().equals(direct)
								|| DragRowPosition.TOP.getValue().equals(direct)) {
							// TOP or BOTTOM makes the row a sibling of the target by copying the
							// target's pid; INTO makes it a child by using the target's primary
							// key.
							fromDynamicObject.set("pid", toDynamicObject.get("pid"));
						} else if (DragRowPosition.INTO.getValue().equals(direct)) {
							fromDynamicObject.set("pid", toDynamicObject.getPkValue());
						}
					}
				}
				rows.add(fromDynamicObject);
			}

			// The rows are inserted at toIndex + 1, so lowering toIndex by one makes them land in
			// front of the target row instead of after it.
			if (DragRowPosition.TOP.getValue().equals(direct)) {// 往上移动时数组下标向上移动一行
				toIndex--;// 移动到指定行的上一行
			}

			// 调换顺序需要先删再添加
			for (int i = formIndexs.length - 1; i >= 0; i--) {
				cols.remove(formIndexs[i]);
				if (formIndexs[i] <= toIndex) {
					toIndex--;
				}
			}
			// Inserting in reverse order at the same position keeps the moved rows in their
			// original order.
			for (int i = formIndexs.length - 1; i >= 0; i--) {
				cols.add(toIndex + 1, rows.get(i));
			}
			((DynamicObject) cols.getParent()).getLastDirty().set(prop.getOrdinal(), true);

			// 重排多余的序号
			resetSeq(start, cols, cols.getDynamicObjectType());
		} else {
			getCache().moveEntryBlockRows(prop.getName(), formIndexs, toIndex, direct);
		}
	}

	/**
	 * 单据体交换行号
	 */
	@Override
	public void swapEntryRow(String entryName, int rowIndex1, int rowIndex2) {

		IDataEntityProperty prop = model.getProperty(entryName);
		// 子单据体
		if (prop instanceof SubEntryProp) {
			// rowIndex1 and rowIndex2 are absolute indexes, shifted by the start row index. Only
			// the two rows swap, so their seq values are set directly: swapping 2 and 5 gives row1
			// seq 6 and row2 seq 3.
			DynamicObjectCollection cols = getEntry(entryName);
			int start = cols.getStartRowIndex();
			DynamicObject row1 = cols.get(rowIndex1 - start);
			DynamicObject row2 = cols.get(rowIndex2 - start);
			cols.set(rowIndex1 - start, row2);
			cols.set(rowIndex2 - start, row1);
			row1.set("seq", rowIndex2 + 1);
			row2.set("seq", rowIndex1 + 1);
			((DynamicObject) cols.getParent()).getLastDirty().set(prop.getOrdinal(), true);
		}
		// 单据体
		else {
			getCache().swapEntryRow(entryName, rowIndex1, rowIndex2);
		}
	}

	/**
	 * 方法描述： 删子单据体的分录时，后面分录的序号会变，需要重新排列剩余的分录序号，同时更新不连续模型的分录的序号。
	 * <p>
	 *
	 */
	@Override
	public void deleteEntryRows(String entryKey, int[] rows) {
		IDataEntityProperty prop = model.getProperty(entryKey);
		// 子单据体
		if (prop instanceof SubEntryProp) {
			// Acts on the current parent row's collection. rows is sorted in place, so the
			// caller's array is reordered. Removal goes from the highest index down, so [4,1]
			// becomes [1,4] and row 4 is removed before row 1.
			DynamicObjectCollection cols = getSubEntryEntities(((SubEntryProp) prop).getItemType(), -1);
			if (cols != null) {
				int start = cols.getStartRowIndex();
				Arrays.sort(rows);
				for (int i = rows.length - 1; i >= 0; i--) {
					cols.remove(rows[i] - start);
				}
				((DynamicObject) cols.getParent()).getLastDirty().set(prop.getOrdinal(), true);

				// 重排多余的序号
				resetSeq(start, cols, cols.getDynamicObjectType());

				// 记录已删除分录行的标识
				getCache().setRemovedItemFlag(true);
				// Gets the sorted absolute indexes, after seq has been renumbered and the
				// removed-item flag set on the cache.
				entryFilterHandler.removeRK(entryKey, rows);
			}
		}
		// 单据体
		else if (prop instanceof EntryProp) {
			getCache().delEntryRows(entryKey, rows);
		} else {
			// Only entry and sub-entry properties are accepted; anything else raises a KDException
			// naming its class.
			throw new KDException(new ErrorCode("###", "not support entrytype %s"), prop.getClass().getName());
		}
	}

	/**
	 * 
	 * <p>
	 * 将DynamicObjectCollection中的分录重排序号，从start开始
	 * 
	 * @param start
	 * @param cols
	 * @param itemType
	 * @return
	 */
	private List<DynamicObject> resetSeq(int start, DynamicObjectCollection cols,
			IDataEntityType itemType) {

		// Gives every row in the collection seq = start + i + 1, so start 0 and three rows give 1,
		// 2, 3. Insert, move and delete all rely on this. It does nothing when the item type has
		// no seq property, and it returns the collection passed in.
		IDataEntityProperty propSeq = itemType.getProperties().get("seq");
		if (propSeq != null) {
			for (int i = 0; i < cols.size(); i++) {
				propSeq.setValueFast(cols.get(i), start + i + 1);
			}
		}

		return cols;
	}

	/**
	 * 删除一行单据体
	 * 
	 * @param entryName
	 * @param rowIndex
	 */
	public void deleteEntryRow(String entryName, int rowIndex) {
		// Wraps the index in a one-element array so the single-row delete follows the same sort,
		// renumber and row-key path.
		deleteEntryRows(entryName, new int[]{rowIndex});
	}

	/**
	 * 删除一个分录标识的数据
	 * 
	 * @param entryName
	 */
	@Override
	public void deleteEntryData(String entryName) {

		IDataEntityProperty prop = model.getProperty(entryName);
		// 子单据体
		if (prop instanceof SubEntryProp) {
			// Clears only the current parent row's collection, then sets the dirty bit, clears the
			// handler's row keys and sets the removed-item flag.
			DynamicObjectCollection cols = getSubEntryEntities(((SubEntryProp) prop).getItemType(), -1);
			if (cols != null) {
				cols.clear();
				((DynamicObject) cols.getParent()).getLastDirty().set(prop.getOrdinal(), true);
				// 删除序号记录
				entryFilterHandler.clearFilterRKList(entryName);
				// 记录已删除分录行的标识
				getCache().setRemovedItemFlag(true);
			}
		}
		// 单据体
		else if (prop instanceof EntryProp) {
			getCache().deleteEntryData(entryName);
		} else {
			throw new KDException(new ErrorCode("###", "not support entrytype %s"), prop.getClass().getName());
		}
	}

	/**
	 * 根据选定单据体标识和当前行号，获取单据体对应的DynamicObject（该接口可处理分级单据的二级单据体）
	 * 
	 * @param entryKey
	 *            选定单据体标识
	 * @param rowIndex
	 *            当前行号
	 * @return
	 */
	@Override
	public DynamicObject getEntryRow(String entryKey, int rowIndex) {

		// For a sub-entry it calls itself on the parent entry at the parent's current row, then
		// takes rowIndex directly from that row's collection without subtracting a start row
		// index. Any other non-entry property returns null.
		IDataEntityProperty prop = model.getProperty(entryKey);
		if (prop instanceof SubEntryProp) {
			String parentName = prop.getParent().getName();
			int parentIndex = model.getEntryCurrentRowIndex(parentName);
			DynamicObject parentRow = getEntryRow(parentName, parentIndex);
			return ((DynamicObjectCollection) prop.getValueFast(parentRow)).get(rowIndex);
		} else if (prop instanceof EntryProp) {
			return getCache().getEntryRowDataEntity(prop.getName(), rowIndex);
		}
		return null;
	}

	/**
	 * 根据选定单据体标识和当前行号，获取单据体对应的DynamicObject（该接口可处理分级单据的二级单据体）
	 * 
	 * @param entryKey
	 *            选定单据体标识
	 * @param rowIndex
	 *            当前行号
	 * @param parentRowIndex
	 *            当前父单据体行号
	 * @return
	 */
	@Override
	public DynamicObject getEntryRow(String entryKey, int rowIndex, int parentRowIndex) {

		IDataEntityProperty prop = model.getProperty(entryKey);
		if (prop instanceof SubEntryProp) {
			String parentName = prop.getParent().getName();
			// Only -1 means "use the parent's current row"; other values are used as given.
			if (parentRowIndex == -1) {
				parentRowIndex = model.getEntryCurrentRowIndex(parentName);
			}
			DynamicObject parentRow = getEntryRow(parentName, parentRowIndex);
			return ((DynamicObjectCollection) prop.getValueFast(parentRow)).get(rowIndex);
		} else if (prop instanceof EntryProp) {
			return getCache().getEntryRowDataEntity(prop.getName(), rowIndex);
		}
		return null;
	}

	/**
	 * 根据实体映射标识来取子单据体，或者单据体对应的DynamicObjectCollection
	 */
	@Override
	public DynamicObjectCollection getEntry(String entryKey) {
		// Returns null when the parent entry has no current row (negative index), when that row is
		// not found, or when the key is neither an entry nor a sub-entry.
		IDataEntityProperty prop = model.getProperty(entryKey);

		if (prop instanceof SubEntryProp) {
			String parentName = prop.getParent().getName();
			int parentIndex = model.getEntryCurrentRowIndex(parentName);
			if (parentIndex >= 0) {
				DynamicObject parentRow = getEntryRow(parentName, parentIndex);
				if (parentRow != null) {
					return (DynamicObjectCollection) prop.getValueFast(parentRow);
				}
			}
		} else if (prop instanceof EntryProp) {
			return getCache().getEntryRowDataEntities((EntryProp) prop);
		}

		return null;
	}

	/**
	 * 获取模型缓存的根DynamicObject
	 */
	@Override
	public DynamicObject getRootEntity() {

		// Same empty-type shortcut as getAll, so the cache is not created for a type with no
		// properties.
		if (model.getDataEntityType().getProperties().isEmpty()) {
			return (DynamicObject) model.getDataEntityType().createInstance();
		}

		return getCache().getRootDataEntity();
	}

	/**
	 * 获取选定单据体的某一页数据
	 * 
	 * @return
	 */
	@Override
	public DynamicObject[] getEntry(String entryName, int startRowIndex, int endRowIndex) {

		IDataEntityProperty prop = model.getProperty(entryName);
		// 子单据体
		if (prop instanceof SubEntryProp) {
			DynamicObjectCollection cols = getEntry(entryName);
			if (cols != null) {
				List<DynamicObject> ret;
				// endRowIndex is exclusive: a request from 0 to the size returns the whole
				// collection. Other ranges are shifted by the collection's start row index before
				// being passed to subList.
				if (startRowIndex == 0 && endRowIndex == cols.size()) {
					ret = cols;
				} else {
					int startRow = startRowIndex - cols.getStartRowIndex();
					int endRow = endRowIndex - cols.getStartRowIndex();
					if (endRow > cols.size()) {
						endRow = cols.size();
					}
					ret = cols.subList(startRow, endRow);
				}
				return ret.toArray(new DynamicObject[ret.size()]);
			}
		}
		// 单据体
		else if (prop instanceof EntryProp) {
			// Entry pages come from the cache with the indexes passed through unchanged.
			List<DynamicObject> ret = getCache().getEntryRowDataEntities(entryName, startRowIndex, endRowIndex);
			return ret.toArray(new DynamicObject[ret.size()]);
		}
		// Reached for a sub-entry with no parent row and for non-entry keys, so callers get an
		// empty array, never null.
		return new DynamicObject[0];
	}

	/**
	 * Lets callers set the same flag that sub-entry deletes set, so the cache can record that rows
	 * were removed.
	 */
	public void setRemovedItemFlag(Boolean b) {
		getCache().setRemovedItemFlag(b);
	}

	/**
	 * 释放缓存
	 */
	@Override
	public void release() {
		// Skipped for types with no properties, which getAll and getRootEntity serve without
		// touching the cache.
		if (model.getDataEntityType().getProperties().size() > 0) {
			getCache().release();
		}
	}

	/**
	 * 设置缓存的过期时间
	 */
	@Override
	public void cacheExpireAfter(int timeout) {
		// Always goes through getCache, so it creates the cache if none exists yet.
		getCache().expireAfter(timeout);
	}

	@Override
	public void updateEntryCache(String pageId, DynamicObjectCollection colls) {
		// pageId is not used here; the collection goes to the cache's storeEntry.
		getCache().storeEntry(colls);
	}

	@Override
	public boolean isExistDataEntity() {
		// Asks the cache, creating it first if needed, whether it holds a data entity.
		return getCache().isExistDataEntity();
	}

	/**
	 * 过滤分录行
	 * 
	 * @param entryKey
	 * @param queryParam
	 */
	@Override
	public void filterEntry(String entryKey, EntryQueryParam queryParam) {
		IDataEntityProperty prop = model.getProperty(entryKey);
		// 子单据体
		if (prop instanceof SubEntryProp) {
			// The current parent row's rows are filtered by a new EntryFilterHandler built on the
			// same model, not by the entryFilterHandler field.
			DynamicObjectCollection subEntryRows = getEntry(entryKey);
			// 传递给过滤器
			EntryFilterHandler entryFilterHandler = new EntryFilterHandler(model);
			entryFilterHandler.filterEntry(entryKey, queryParam, subEntryRows);
		}
		// 单据体
		else if (prop instanceof EntryProp) {
			getCache().filterEntry(entryKey, queryParam);
		}
	}

	/**
	 * 搜索分录
	 * 
	 * @param entryKey
	 * @param queryParam
	 */
	@Override
	public List<Object> searchEntryFieldData(String entryKey, EntryQueryParam queryParam, int startRowIndex,
			int endRowIndex) {
		IDataEntityProperty prop = model.getProperty(entryKey);
		// 子单据体
		if (prop instanceof SubEntryProp) {
			// Like filterEntry, this uses a new handler, and it passes the requested index range
			// on unchanged.
			DynamicObjectCollection subEntryRows = getEntry(entryKey);
			// 传递给过滤器
			EntryFilterHandler entryFilterHandler = new EntryFilterHandler(model);
			return entryFilterHandler.searchEntryFieldData(entryKey, queryParam, subEntryRows, startRowIndex,
					endRowIndex);
		}
		// 单据体
		else if (prop instanceof EntryProp) {
			return getCache().searchEntryFieldData(entryKey, queryParam, startRowIndex, endRowIndex);
		}
		// Keys that are neither entries nor sub-entries return null rather than an empty list.
		return null;
	}

	/**
	 * 获取过滤行数
	 * 
	 * @param entryKey
	 */
	@Override
	public int getFilterEntryRowCount(String entryKey) {
		IDataEntityProperty prop = model.getProperty(entryKey);
		// 子单据体
		if (prop instanceof SubEntryProp) {
			// Outside filter/sort mode the count is the plain row count of the current parent
			// row's collection, or 0 when there is none.
			boolean isFilterAndSortModel = model.isFilterAndSortModel(entryKey);
			DynamicObjectCollection entryDataEntities = getEntry(entryKey);
			if (isFilterAndSortModel) {
				return entryFilterHandler.getFilterEntryRowCount(entryKey, entryDataEntities);
			} else {
				if (entryDataEntities == null) {
					return 0;
				}
				return entryDataEntities.getRowCount();
			}
		}
		// 单据体
		else {
			return getCache().getFilterEntryRowCount(entryKey);
		}
	}

	/**
	 * 获取过滤行的分录数据
	 */
	@Override
	public DynamicObject[] getFilterEntryRows(String entryKey, int startRowIndex, int endRowIndex) {
		IDataEntityProperty prop = model.getProperty(entryKey);
		// 子单据体
		if (prop instanceof SubEntryProp) {
			boolean isFilterAndSortModel = model.isFilterAndSortModel(entryKey);
			DynamicObjectCollection entryDataEntities = getEntry(entryKey);
			if (isFilterAndSortModel) {
				return entryFilterHandler.getFilterEntryRows(entryKey, startRowIndex, endRowIndex, entryDataEntities);
			} else {
				if (entryDataEntities == null) {
					return new DynamicObject[0];
				}
				// The indexes go straight to subList, so endRowIndex is exclusive and no start row
				// index is subtracted.
				List<DynamicObject> dynamicObjects = entryDataEntities.subList(startRowIndex,
						Math.min(entryDataEntities.size(), endRowIndex));
				return dynamicObjects.toArray(new DynamicObject[dynamicObjects.size()]);
			}
		}
		// 单据体
		else {
			return getCache().getFilterEntryRows(entryKey, startRowIndex, endRowIndex);
		}
	}

	/**
	 * 获取过滤行的rowKey数据
	 */
	@Override
	public List<Integer> getFilterEntryRowKeys(String entryKey, int startRowIndex, int endRowIndex) {
		IDataEntityProperty prop = model.getProperty(entryKey);
		// 子单据体
		if (prop instanceof SubEntryProp) {
			// Always asks the shared handler, whether or not the sub-entry is in filter/sort mode.
			return entryFilterHandler.getFilterEntryRowKeys(entryKey, startRowIndex, endRowIndex);
		}
		// 单据体
		else {
			return getCache().getFilterEntryRowKeys(entryKey, startRowIndex, endRowIndex);
		}
	}

	/**
	 * 获取过滤行的index数据
	 * 
	 * @param entryKey
	 */
	@Override
	public List<Integer> getFilterIndexByRowKeys(String entryKey, List<Integer> rowkeyList) {
		IDataEntityProperty prop = model.getProperty(entryKey);
		// 子单据体
		if (prop instanceof SubEntryProp) {
			// RK状态则需要转换为序号
			boolean isFilterAndSortModel = model.isFilterAndSortModel(entryKey);
			// Outside filter/sort mode a row key already equals the row index, so the list passed
			// in is returned as is.
			if (isFilterAndSortModel) {
				return entryFilterHandler.getFilterIndexByRowKeys(entryKey, rowkeyList);
			} else {
				return rowkeyList;
			}
		}
		// 单据体
		else {
			return getCache().getFilterIndexByRowKeys(entryKey, rowkeyList);
		}
	}

	/**
	 * 根据分录索引过滤分录数据
	 * 
	 * @param entryKey
	 * @param rowkeyList
	 * @return 过滤后的分录索引集合
	 */
	@Override
	public List<Integer> filterSortByRowKeys(String entryKey, List<Integer> rowkeyList) {
		IDataEntityProperty prop = model.getProperty(entryKey);
		// 子单据体
		if (prop instanceof SubEntryProp) {
			boolean isFilterAndSortModel = model.isFilterAndSortModel(entryKey);
			// RK状态则需要转换为序号
			if (isFilterAndSortModel) {
				// As in getFilterIndexByRowKeys, only filter/sort mode needs the handler to map
				// keys.
				return entryFilterHandler.filterSortByRowKeys(entryKey, rowkeyList);
			} else {
				return rowkeyList;
			}
		}
		// 单据体
		else {
			return getCache().filterSortByRowKeys(entryKey, rowkeyList);
		}
	}

	/**
	 * 当前分录是否为过滤排序状态
	 */
	@Override
	public boolean isFilterAndSortModel(String entryKey) {
		IDataEntityProperty prop = model.getProperty(entryKey);
		// 子单据体
		if (prop instanceof SubEntryProp) {
			// For sub-entries the mode is tracked by the shared handler; for entries the cache
			// tracks it.
			return entryFilterHandler.isFilterAndSortModel(entryKey);
		}
		// 单据体
		else {
			return getCache().isFilterAndSortModel(entryKey);
		}
	}

	/**
	 * 获取分录查询参数
	 * 
	 * @param entryKey
	 * @return
	 */
	@Override
	public EntryQueryParam getEntryQueryParam(String entryKey) {
		IDataEntityProperty prop = model.getProperty(entryKey);
		// 子单据体
		if (prop instanceof SubEntryProp) {
			// Returns whatever query parameters the handler or cache holds for this entry.
			return entryFilterHandler.getEntryQueryParam(entryKey);
		}
		// 单据体
		else {
			return getCache().getEntryQueryParam(entryKey);
		}
	}

	/**
	 * 是否使用表缓存&支持翻页
	 * 
	 * @return
	 */
	protected boolean isTableCacheAndSpiltPage(String entryKey) {
		// Both parts must hold; isSplitPage reads the root object's entry info from the cache.
		return isTableCache() && isSplitPage(entryKey);
	}

	/**
	 * 是否使用表缓存
	 * 
	 * @return
	 */
	protected boolean isTableCache() {

		// Asks the model only once; later calls reuse the stored answer, even if the model would
		// answer differently.
		if (tableCache == null) {
			tableCache = model.useTableCache();
		}
		return tableCache;
	}

	/**
	 * 分录是否分页
	 * 
	 * @return
	 */
	protected boolean isSplitPage(String entryKey) {
		// 根对象尚无分录信息时，视为不分页
		DynamicObject root = getCache().getRootDataEntity();
		// No stored root yet, a root with no entry infos, or an entry without a row count, counts
		// as not paged. Otherwise the entry is paged when the row count is above the page size:
		// 120 rows with page size 50 is paged, and 50 with 50 is not.
		if (root == null || root.getDataEntityState().getEntryInfos() == null) {
			return false;
		}
		EntryInfo entryInfo = root.getDataEntityState().getEntryInfos().get(entryKey);
		if (entryInfo == null || entryInfo.getRowCount() == null) {
			return false;
		} else {
			return entryInfo.getRowCount() > entryInfo.getPageSize();
		}
	}

	/**
	 * 首页最大序号
	 * 
	 * @param entryKey
	 * @return
	 */
	protected int getMaxSeqInBatch1(String entryKey) {
		// With paging, the table cache gives the highest seq in the first batch. The cast holds
		// because getCache built a TableModelCache from the same stored flag. Without paging,
		// every row is in one batch, so the row count is returned.
		if (isTableCache() && isSplitPage(entryKey)) {
			return ((TableModelCache) getCache()).getMaxSeqInBatch1(entryKey);
		}
		return getCache().getEntryRowCount(entryKey);
	}

	/**
	 * 已经删除的数据
	 * 
	 * @param entryKey
	 * @return
	 */
	@Override
	public List<Object> getAlreadyDelEntryRows(String entryKey) {
		// Returns null, not an empty list, unless the table cache is in use and the entry is
		// paged.
		if (isTableCache() && isSplitPage(entryKey)) {
			return ((TableModelCache) getCache()).getAlreadyDelEntryRows(entryKey);
		}
		return null;
	}

	/**
	 * rowIndex is zero-based and seq is one-based. With a first-batch maximum of 50, rowIndex 49
	 * (seq 50) is in the batch and rowIndex 50 (seq 51) is not.
	 */
	protected boolean isInBatch1(String entryKey, int rowIndex) {
		int maxSeq = getMaxSeqInBatch1(entryKey);
		// 判断下rowIndex+1是否在maxSeq之内
		int seq = rowIndex + 1;
		return seq <= maxSeq;
	}
}
