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
package kd.bos.entity.datamodel;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.datamodel.events.TotalEntriesEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ITreeEntryProp;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.script.annotations.KSMethod;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public abstract class AbstractFormDataModel implements IDataModel, IRefrencedataProvider {

	/**
	 * Used here only to clear the dirty state of newly appended rows once the after-add-row event
	 * has been fired.
	 */
	private DirtyManager dirtyManager;
	/**
	 * Receives every event raised here: after add row, after set entry top and bottom, total
	 * entries and before batch fill entry.
	 */
	protected ModelEventProxy modelEventProxy;

	@Override
	public int[] appendEntryRow(String entryKey, int row, int count) {
		// Each public operation runs inside a trace span closed by try-with-resources; detail tags
		// are added only when the span is realtime, and failures are recorded on the span before
		// the exception is thrown.
		try (EntityTraceSpan span = EntityTracer.create("datamodel", "appendEntryRow")) {
			span.addTag("entrykey", entryKey);
			if (span.isRealtime()) {
				span.addTag("row", String.valueOf(row));
				span.addTag("count", String.valueOf(count));
			}
			if (StringUtils.isBlank(entryKey)) {
				span.throwException(getMessage());
				throw new IllegalArgumentException(ResManager.loadKDString(getMessage(), "AbstractFormDataModel_2", "bos-entity-core", new Object[] {}));
			}
			EntryProp entryProp = (EntryProp) getProperty(entryKey);
			if (entryProp == null) {
				span.addLocaleTag("mainEntityType", getMainEntityType());
				span.throwException(getMessage1());
				throw new IllegalArgumentException(ResManager.loadKDString(getMessage1(), "AbstractFormDataModel_3", "bos-entity-core", new Object[] {}));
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
		try (EntityTraceSpan span = EntityTracer.create("datamodel", "getEntryNextRows")) {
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
		try (EntityTraceSpan span = EntityTracer.create("datamodel", "getEntryNextRowCount")) {
			span.addTag("entrykey", entryKey);
			if (span.isRealtime()) {
				span.addTag("row", String.valueOf(row));
			}
			if (StringUtils.isBlank(entryKey)) {
				span.throwException(getMessage());
				throw new IllegalArgumentException(ResManager.loadKDString(getMessage(), "AbstractFormDataModel_2", "bos-entity-core", new Object[] {}));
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
		try (EntityTraceSpan span = EntityTracer.create("datamodel", "insertEntryRow")) {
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
		try (EntityTraceSpan span = EntityTracer.create("datamodel", "setEntryRowTop")) {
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
		try (EntityTraceSpan span = EntityTracer.create("datamodel", "setEntryRowBottom")) {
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
		e.setPredicate(rowItem -> _lambda$batchFillEntry$1((BeforeBatchFillEntryArgs.RowItem) rowItem));
		if (batchFillNull) {
			e.setPredicate(rowItem -> _lambda$batchFillEntry$2((BeforeBatchFillEntryArgs.RowItem) rowItem));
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

}
