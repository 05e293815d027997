/*
 * Keeps, for each entry of a form data model, a list of zero-based row indexes that gives the
 * display order after an in-memory filter and sort. filterEntry evaluates the query's filter
 * script on every row, sorts the matching rows by the first sort item, and stores their indexes
 * under "filterRk" in the entry state, next to a JSON copy of the query parameter. appendRK,
 * removeRK and the insertRk methods keep that list in step as rows are added or deleted. The
 * getters page through the list and first re-filter a child entry whenever its parent's current
 * row has changed. Quick search builds a second, de-duplicated list under "searchFilterRk" on the
 * first page and reuses it for later pages.
 */
package kd.bos.entity.datamodel;

import java.text.Collator;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.formula.CalcExprParser;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.entity.formula.OutValue;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.entryfilter.EntryFilterItemInfo;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.entity.property.entryfilter.EntrySortItemInfo;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;

public class EntryFilterHandler {

	private static final Log log = LogFactory.getLog(EntryFilterHandler.class);

	/**
	 * Data model whose per-entry state maps hold every list and flag this class reads or writes.
	 */
	private AbstractFormDataModel model;

	private static final String TYPE_NAME = "EntryFilterHandler";

	/**
	 * Tag keys for trace spans; they only label span data and hold no state.
	 */
	private static final String SPAN_QUERYPARAM = "queryParam";
	private static final String SPAN_ENTRYKEY = "entrykey";
	private static final String SPAN_SORTCOLUMN = "sortcolumn";
	private static final String SPAN_SORTSTYLE = "sortstyle";
	private static final String SPAN_FILTERSCRIPT = "filterScript";
	private static final String SPAN_PARENTINDEX = "parentIndex";

	/**
	 * 分录过滤后的所有原始行号,沿用数据包用到的逻辑，行数加一，才是实际行数
	 */
	private static final String ENTRY_FILTER_RK_LIST = "filterRk";
	
	/**
	 * 分录快速查询过滤后的所有原始行号,沿用数据包用到的逻辑，行数加一，才是实际行数
	 */
	private static final String ENTRY_SEARCH_FILTER_RK_LIST = "searchFilterRk";

	/**
	 * 分录过滤查询参数
	 */
	private static final String ENTRY_QUERYPARAM = "entryQueryParam";

	/**
	 * 分录是否需要过滤排序
	 */
	private static final String ENTRY_ISFILTER = "entryIsFilter";

	private static final String BOS_ENTITY_CORE = "bos-entity-core";

	/**
	 * Same list instance as the one stored under "filterRk" for the entry last fetched, so edits
	 * made through this field change the stored state directly. The mutators fetch it again for
	 * their entry each time, as another entry or handler may have stored a new list since.
	 */
	private ArrayList<Integer> filterRKList;

	/**
	 * Built from the first row passed to getRowDataModel and reused for every later value lookup
	 * during sorting.
	 */
	private RowDataModel rowDataModel;

	public EntryFilterHandler(AbstractFormDataModel model) {
		this.model = model;
	}

	/**
	 * The argument must be an AbstractFormDataModel, or the cast throws ClassCastException.
	 */
	public void setDataModel(IDataModel model) {
		this.model = (AbstractFormDataModel) model;
	}

	/**
	 * Adds a new row's index at the end of the display order, so an appended row shows last even
	 * when the list is sorted. Does nothing unless the entry is in filter-and-sort mode.
	 */
	public void appendRK(String entryKey, int rowIndex) {
		if (!this.model.isFilterAndSortModel(entryKey)) {
			return;
		}
		getFilterRkList(entryKey);
		this.filterRKList.add(rowIndex);
	}

	/**
	 * Drops the deleted indexes, then lowers each remaining index by the number of deleted rows
	 * below it. Example: list [4,0,2,5] with rows {2,3} becomes [4,0,5] and then [2,0,3].
	 */
	public void removeRK(String entryKey, int[] rows) {
		if (!this.model.isFilterAndSortModel(entryKey)) {
			return;
		}
		getFilterRkList(entryKey);
		List<Integer> list = new ArrayList(rows.length);
		for (int row : rows) {
			list.add(Integer.valueOf(row));
		}
		Iterator<Integer> iterator = this.filterRKList.iterator();

		// Tracks the smallest list position that was removed; it starts at the last position.
		int minIndex = this.filterRKList.size() - 1;

		int index = 0;
		while (iterator.hasNext()) {
			Integer val = iterator.next();
			if (list.contains(val)) {
				iterator.remove();
				if (index < minIndex) {
					minIndex = index;
				}
			}
			index++;
		}
		/*
		 * 重新对所有编号值处理,需要考虑一次性连续删除多行的情况
		 */
		for (int i = 0; i < this.filterRKList.size(); i++) {
			int val = this.filterRKList.get(i).intValue();
			int count = 0;
			// Values equal to a deleted row were already removed above, so every match here is a
			// deleted row below val.
			for (int row : rows) {
				if (val >= row) {
					count++;
				}
			}
			this.filterRKList.set(i, Integer.valueOf(val - count));
		}
	}

	/**
	 * Shifts every index at or above rowIndex up by one and puts the new row just before the
	 * position that held rowIndex. Example: [3,1,5] with rowIndex 3 becomes [4,1,6] and then
	 * [3,4,1,6]. If rowIndex is not in the list, the indexes are still shifted but the new row
	 * stays hidden.
	 */
	public void insertRkBefore(String entryKey, int rowIndex) {
		if (!this.model.isFilterAndSortModel(entryKey)) {
			return;
		}
		getFilterRkList(entryKey);
		int insertIndex = -1;
		for (int i = 0; i < this.filterRKList.size(); i++) {
			int val = this.filterRKList.get(i).intValue();

			if (val >= rowIndex) {
				this.filterRKList.set(i, Integer.valueOf(val + 1));
			}
			// Compares against val read before the shift, so the match is on the row's old index.
			if (val == rowIndex) {
				insertIndex = i;
			}
		}
		if (insertIndex > -1) {
			this.filterRKList.add(insertIndex, Integer.valueOf(rowIndex));
		}
	}

	/**
	 * rows are the indexes of newly inserted rows, and rows[0]-1 is the anchor row. Indexes above
	 * the anchor grow by rows.length, and the new indexes go right after the anchor's position.
	 * Example: [2,0,5] with rows [3,4] shifts 5 to 7, then puts 3 and 4, in order, between 2 and
	 * 0. If the anchor is not listed, the new rows are not added.
	 */
	public void insertRkAfter(String entryKey, int[] rows) {
		if (!this.model.isFilterAndSortModel(entryKey)) {
			return;
		}
		if ((rows == null) || (rows.length == 0)) {
			return;
		}
		getFilterRkList(entryKey);
		int index = rows[0] - 1;
		int insertIndex = -1;
		for (int i = 0; i < this.filterRKList.size(); i++) {
			int val = this.filterRKList.get(i).intValue();
			if (val > index) {
				this.filterRKList.set(i, Integer.valueOf(val + rows.length));
			}
			if (val == index) {
				insertIndex = i + 1;
			}
		}
		if (insertIndex > -1) {
			for (int i = 0; i < rows.length; i++) {
				this.filterRKList.add(insertIndex + i, Integer.valueOf(rows[i]));
			}
		}
	}

	/**
	 * Empties the entry's stored list in place.
	 */
	public void clearFilterRKList(String entryKey) {
		if (!this.model.isFilterAndSortModel(entryKey)) {
			return;
		}
		getFilterRkList(entryKey).clear();
	}

	/**
	 * Returns null when the entry is not in filter-and-sort mode. Otherwise it creates an empty
	 * list in the state on first use and caches that same instance.
	 */
	public ArrayList<Integer> getFilterRkList(String entryKey) {
		if (!this.model.isFilterAndSortModel(entryKey)) {
			return null;
		}
		Map<String, Object> entryState = this.model.getEntryState(entryKey);
		if (entryState.get(ENTRY_FILTER_RK_LIST) == null) {
			entryState.put(ENTRY_FILTER_RK_LIST, new ArrayList());
		}
		this.filterRKList = ((ArrayList) entryState.get(ENTRY_FILTER_RK_LIST));
		return this.filterRKList;
	}

	/**
	 * Replaces both the stored list and the cached field, with no mode check.
	 */
	public void setFilterRkList(String entryKey, ArrayList<Integer> filterRKListTemp) {
		Map<String, Object> entryState = this.model.getEntryState(entryKey);
		entryState.put(ENTRY_FILTER_RK_LIST, filterRKListTemp);
		this.filterRKList = filterRKListTemp;
	}
	

	/**
	 * Non-null only after a first-page quick search has stored a list for this entry.
	 */
	public ArrayList<Integer> getSearchFilterRkList(String entryKey) {
		Map<String, Object> entryState = this.model.getEntryState(entryKey);
		if (entryState.get(ENTRY_SEARCH_FILTER_RK_LIST) != null) {
			return (ArrayList<Integer>)entryState.get(ENTRY_SEARCH_FILTER_RK_LIST);
		} 
		return null;
	}
	
	/**
	 * Skips the write when the entry has no state map.
	 */
	public void setSearchFilterRkList(String entryKey, ArrayList<Integer> filterRKListTemp) {
		Map<String, Object> entryState = this.model.getEntryState(entryKey);
		if (entryState != null) {
			entryState.put(ENTRY_SEARCH_FILTER_RK_LIST, filterRKListTemp);
		}
	}

	/**
	 * The parameter is stored as a JSON string, so getEntryQueryParam always returns a new object.
	 * The flag stored here is the one isFilterAndSortModel reads.
	 */
	private void setEntryQueryParam(String entryKey, EntryQueryParam queryParam) {
		this.model.getEntryState(entryKey).put(ENTRY_QUERYPARAM, SerializationUtils.toJsonString(queryParam));
		this.model.getEntryState(entryKey).put(ENTRY_ISFILTER, Boolean.valueOf(queryParam.needFilterAndSort()));
	}

	/**
	 * Collections.sort is stable, so rows with equal keys keep their filtered order. A comparison
	 * that throws is logged and counted as equal instead of stopping the sort.
	 */
	private void sort(List<DynamicObject> list, final String fieldName, final boolean isAsc) {
		EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "sort");
		try {
			final Locale locale = RequestContext.get().getLang().getLocale();
			span.addTag(SPAN_SORTCOLUMN, fieldName);
			span.addTag(SPAN_SORTSTYLE, String.valueOf(isAsc));
			span.addLocaleTag("locale", locale);
			Collections.sort(list, new Comparator<DynamicObject>() {
				public int compare(DynamicObject a, DynamicObject b) {
					int ret = 0;
					try {
						ret = EntryFilterHandler.this.compareObject(fieldName, isAsc, a, b, locale);
					} catch (Exception e) {
						EntryFilterHandler.log.error(e);
					}
					return ret;
				}
			});
		} finally {
			if (span != null)
				span.close();
		}
	}

	/**
	 * Numbers and Dates are turned into zero-padded strings of equal width, so text order matches
	 * numeric order: 7 and 12 become "07" and "12". When both values are negative the result is
	 * flipped: -3 and -12 become "-003" and "-012", which compare as less, so negating makes -3
	 * the larger. Other pairs, including mixed types, go through a Collator on their text, with
	 * null treated as "".
	 */
	private int compareObject(String fieldName, boolean isAsc, DynamicObject a, DynamicObject b, Locale locale) {
		Object value1 = getValue(a, fieldName);
		Object value2 = getValue(b, fieldName);

		String str1 = null;
		String str2 = null;
		if (value1 != null) {
			str1 = value1.toString();
		}
		if (value2 != null) {
			str2 = value2.toString();
		}
		boolean isNegative = false;
		boolean isNum = false;

		if ((value1 instanceof Number) && ((value2 instanceof Number))) {
			// The toString length includes any sign or decimal point, so it is never shorter than
			// the integer digit count that addZero2Str needs.
			int maxlen = Math.max(str1.length(), str2.length());
			str1 = addZero2Str((Number) value1, maxlen);
			str2 = addZero2Str((Number) value2, maxlen);
			if ((str1.startsWith("-")) && (str2.startsWith("-"))) {
				isNegative = true;
			}
			isNum = true;
		} else if ((value1 instanceof Date) && ((value2 instanceof Date))) {
			long time1 = ((Date) value1).getTime();
			long time2 = ((Date) value2).getTime();
			int maxlen = Long.toString(Math.max(time1, time2)).length();
			str1 = addZero2Str(time1, maxlen);
			str2 = addZero2Str(time2, maxlen);
			isNum = true;
		} else if ((value1 instanceof OrmLocaleValue) && ((value2 instanceof OrmLocaleValue))) {
			str1 = ((OrmLocaleValue) value1).getLocaleValue();
			str2 = ((OrmLocaleValue) value2).getLocaleValue();
		}

		if (str1 == null) {
			str1 = "";
		}
		if (str2 == null) {
			str2 = "";
		}
		if (isNum) {
			int ret;
			if (isAsc) {
				ret = str1.compareTo(str2);
			} else {
				ret = str2.compareTo(str1);
			}
			if (isNegative) {
				return -ret;
			}
			return ret;
		}
		// Locale-aware text order; falls back to Chinese collation when the request has no locale.
		Collator collator = Collator
				.getInstance(locale == null ? Locale.CHINESE : locale);
		int ret;
		if (isAsc) {
			ret = collator.compare(str1, str2);
		} else {
			ret = collator.compare(str2, str1);
		}
		return ret;
	}

	/**
	 * Pads the integer part with leading zeros to length and turns grouping off; 7 with length 3
	 * gives "007". The maximum also cuts off higher digits, so length must cover every integer
	 * digit of the value.
	 */
	private String addZero2Str(Number numObj, int length) {
		NumberFormat nf = NumberFormat.getInstance();

		nf.setGroupingUsed(false);

		nf.setMaximumIntegerDigits(length);

		nf.setMinimumIntegerDigits(length);

		nf.setMaximumFractionDigits(Integer.MAX_VALUE);

		return nf.format(numObj);
	}

	/**
	 * Resolves the field, which may be a dotted path such as "material.name" built by sortHandle,
	 * through the row model with this row as context. Strings are trimmed, localized values are
	 * reduced to the current-language text, and null is returned when the field cannot be
	 * resolved.
	 */
	private Object getValue(DynamicObject entryRow, String fieldName) {
		Object item;
		RowDataModel rowDataModel = getRowDataModel(entryRow);
		rowDataModel.setRowContext(entryRow);

		OutValue<Object> ref = new OutValue();
		if (rowDataModel.tryGetValue(fieldName, ref)) {
			item = ref.get();
			if ((item instanceof String)) {
				item = ((String) item).trim();
			} else if ((item instanceof OrmLocaleValue)) {
				OrmLocaleValue localValue = (OrmLocaleValue) item;
				item = localValue.getLocaleValue();
			}
			return item;
		}
		return null;
	}

	/**
	 * The entry name comes from the row's type. The main entity type is found by going up one more
	 * level when the parent is itself an entry, as for a subentry. Once built, the model is reused
	 * whatever entry later rows belong to.
	 */
	private RowDataModel getRowDataModel(DynamicObject entryRow) {
		if (this.rowDataModel == null) {
			IDataEntityType entryType = entryRow.getDataEntityType();
			IDataEntityType dt = entryType.getParent();
			if ((dt instanceof EntryType))
				dt = dt.getParent();
			this.rowDataModel = new RowDataModel(entryType.getName(), (MainEntityType) dt);
		}
		return this.rowDataModel;
	}

	/**
	 * The query parameter is stored before the no-op check, so the mode flag reflects even a query
	 * that needs no filtering. The old list is cleared before the new one is written. When
	 * filtering yields null and no sort applies, the stored list is left empty.
	 */
	public void filterEntry(String entryKey, EntryQueryParam queryParam, DynamicObjectCollection entryCollection) {
		EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "filterEntry");
		try {
			if (span.isRealtime()) {
				span.addTag(SPAN_ENTRYKEY, entryKey);
				span.addTag(SPAN_PARENTINDEX, String.valueOf(queryParam.getParentIndex()));
				span.addLocaleTag(SPAN_QUERYPARAM, SerializationUtils.toJsonString(queryParam));
			}
			// A null collection returns before any state is written.
			if (entryCollection == null)
				return;
			setEntryQueryParam(entryKey, queryParam);
			if (!queryParam.needFilterAndSort()) {
				return;
			}
			// 返回过滤后数据集
			List<DynamicObject> filterDataEntities = filterHandle(entryKey, queryParam, entryCollection, span);
			// 返回排序后数据集
			filterDataEntities = sortHandle(filterDataEntities, queryParam, entryCollection);

			clearFilterRKList(entryKey);
			if (filterDataEntities == null) {
				return;
			}
			// Each index is seq minus one, so seq must be 1-based and match the row's position in
			// the collection: seq 3 maps to index 2.
			ArrayList<Integer> filterRKList = new ArrayList(filterDataEntities.size());
			for (int i = 0; i < filterDataEntities.size(); i++) {
				DynamicObject object = filterDataEntities.get(i);
				filterRKList.add(Integer.valueOf(object.getInt("seq") - 1));

			}
			setFilterRkList(entryKey, filterRKList);
		} finally {
			if (span != null)
				span.close();
		}
	}

	/**
	 * With no filter items and no default filter rows, every row is kept in collection order.
	 * Otherwise only the first generated script is used, and an empty script returns null. A
	 * script that fails to parse raises KDBizException.
	 */
	private List<DynamicObject> filterHandle(String entryKey, EntryQueryParam queryParam,
			DynamicObjectCollection entryCollection, EntityTraceSpan span) {
		List<DynamicObject> entryFilterDataEntities = new ArrayList(128);
		if ((CollectionUtils.isEmpty(queryParam.getFilterItems()))
				&& (CollectionUtils.isEmpty(queryParam.getDefaultFilterRows()))) {
			for (DynamicObject dynamicObject : entryCollection) {
				entryFilterDataEntities.add(dynamicObject);
			}
			return entryFilterDataEntities;
		}
		FilterBuilder builder = new FilterBuilder(this.model.getMainEntityType(), queryParam.buildFilterCondition());
		String[] filterScripts = builder.buildFilterScript();
		if ((filterScripts == null) || (filterScripts.length == 0) || (StringUtils.isEmpty(filterScripts[0]))) {
			return null;
		}
		String preCondition = filterScripts[0];
		if (span.isRealtime()) {
			span.addTag(SPAN_FILTERSCRIPT, preCondition);
		}
		RowDataModel rowModel = new RowDataModel(entryKey, this.model);

		ExpressionParameter parameter = new ExpressionParameter(preCondition, rowModel);
		if (StringUtils.isNotBlank(parameter.getBOSExpression().getErrMessage())) {
			if (span.isRealtime()) {
				span.addTag("ExpressionErrMessage", parameter.getBOSExpression().getErrMessage());
			}
			throw new KDBizException(
					ResManager.loadKDString("过滤值中含有特殊字符，无法解析，请重新输入。", "EntryFilterHandler_0", BOS_ENTITY_CORE));
		}
		for (int i = 0; i < entryCollection.size(); i++) {
			DynamicObject dataEntity = entryCollection.get(i);
			// The single expression parameter is reused, so the active row and its index must be
			// set before each evaluation.
			parameter.setActiveRow(dataEntity);
			parameter.setRowIndex(i);
			Object expValue = CalcExprParser.getExpressionValue(parameter);
			// Rows whose expression yields null are skipped; any other result must be a Boolean.
			if (expValue == null)
				continue;
			if (((Boolean) expValue).booleanValue()) {
				entryFilterDataEntities.add(dataEntity);
			}
		}
		return entryFilterDataEntities;
	}

	/**
	 * Only the first sort item counts: style 0 means no sort, 1 means ascending and any other
	 * value means descending. A null input list is rebuilt from the whole collection, so
	 * entryCollection may be null only when the list is not. The list is sorted in place and
	 * returned.
	 */
	private List<DynamicObject> sortHandle(List<DynamicObject> entryFilterDataEntities, EntryQueryParam queryParam,
			DynamicObjectCollection entryCollection) {
		List<EntrySortItemInfo> itemInfoList = queryParam.getSortItems();
		if (CollectionUtils.isEmpty(itemInfoList)) {
			return entryFilterDataEntities;
		}
		// 获取首个排序
		EntrySortItemInfo entrySortItemInfo = itemInfoList.get(0);
		String sortColumnName = entrySortItemInfo.getSortColumnName();

		if ((StringUtils.isBlank(sortColumnName)) || (entrySortItemInfo.getSortStyle() == 0)) {
			return entryFilterDataEntities;
		}

		// A set real field name wins. Otherwise the first display property is appended: "material"
		// with ["name"] becomes "material.name".
		if (StringUtils.isNotBlank(entrySortItemInfo.getRealFieldName())) {
			sortColumnName = entrySortItemInfo.getRealFieldName();
		} else {
			String[] displayProps = entrySortItemInfo.getDisplayProps();
			if ((displayProps != null) && (displayProps.length > 0)) {
				sortColumnName = sortColumnName + '.' + displayProps[0];
			}
		}
		if (entryFilterDataEntities == null) {
			entryFilterDataEntities = new ArrayList(entryCollection.size());
			for (int i = 0; i < entryCollection.size(); i++) {
				entryFilterDataEntities.add(entryCollection.get(i));
			}
		}
		boolean isAsc = entrySortItemInfo.getSortStyle() == 1;

		sort(entryFilterDataEntities, sortColumnName, isAsc);

		return entryFilterDataEntities;
	}

	/**
	 * Re-filters a subentry first if its parent row changed, then returns the size of the stored
	 * list.
	 */
	public int getFilterEntryRowCount(String entryKey, DynamicObjectCollection entryCollection) {
		EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "getFilterEntryRowCount");
		try {
			span.addTag(SPAN_ENTRYKEY, entryKey);
			EntryQueryParam queryParam = this.model.getEntryQueryParam(entryKey);
			subEntryIsNeedReFilter(entryKey, entryCollection, queryParam);
			return getFilterRkList(entryKey).size();
		} finally {
			if (span != null)
				span.close();
		}
	}

	/**
	 * Maps display positions from startRowIndex up to, but not including, endRowIndex to rows of
	 * the collection. endRowIndex is clamped to the list size, as in the cache stores.
	 */
	public DynamicObject[] getFilterEntryRows(String entryKey, int startRowIndex, int endRowIndex,
			DynamicObjectCollection entryCollection) {
		EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "getFilterEntryRows");
		try {
			span.addTag(SPAN_ENTRYKEY, entryKey);
			span.addTag("startRowIndex", String.valueOf(startRowIndex));
			span.addTag("endRowIndex", String.valueOf(endRowIndex));
			EntryQueryParam queryParam = this.model.getEntryQueryParam(entryKey);
			subEntryIsNeedReFilter(entryKey, entryCollection, queryParam);
			ArrayList<Integer> filterRkList = getFilterRkList(entryKey);
			endRowIndex = Math.min(filterRkList.size(), endRowIndex);
			List<DynamicObject> dynamicObjects = new ArrayList(endRowIndex - startRowIndex);
			for (int i = startRowIndex; i < endRowIndex; i++) {
				dynamicObjects.add(entryCollection.get(filterRkList.get(i).intValue()));
			}
			return dynamicObjects.toArray(new DynamicObject[dynamicObjects.size()]);
		} finally {
			if (span != null)
				span.close();
		}
	}

	public List<Integer> getFilterEntryRowKeys(String entryKey, int startRowIndex, int endRowIndex) {
		EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "getFilterEntryRowKeys");
		try {
			span.addTag(SPAN_ENTRYKEY, entryKey);
			span.addTag("startRowIndex", String.valueOf(startRowIndex));
			span.addTag("endRowIndex", String.valueOf(endRowIndex));
			List<Integer> rowKeys;

			boolean isFilterAndSortModel = this.model.isFilterAndSortModel(entryKey);
			if (isFilterAndSortModel) {
				ArrayList<Integer> filterRkList = getFilterRkList(entryKey);
				// Clamps the end to the list size, so asking past the last row returns fewer keys.
				endRowIndex = Math.min(filterRkList.size(), endRowIndex);
				rowKeys = new ArrayList<Integer>(endRowIndex - startRowIndex);
				for (int i = startRowIndex; i < endRowIndex; i++) {
					rowKeys.add(filterRkList.get(i));
				}
				return rowKeys;
			}
			// Outside filter-and-sort mode, display positions are the row indexes themselves.
			int rowCount = this.model.getFilterEntryRowCount(entryKey);
			endRowIndex = Math.min(rowCount, endRowIndex);
			rowKeys = new ArrayList(endRowIndex - startRowIndex);
			for (int row = startRowIndex; row < endRowIndex; row++) {
				rowKeys.add(Integer.valueOf(row));
			}
			return rowKeys;
		} finally {
			if (span != null)
				span.close();
		}
	}

	/**
	 * Returns the display positions of the given row indexes, in display order, and stops once as
	 * many as were requested are found. Example: list [5,2,7] with keys [7,5] gives [0,2].
	 */
	public List<Integer> getFilterIndexByRowKeys(String entryKey, List<Integer> rowkeyList) {
		if (!this.model.isFilterAndSortModel(entryKey)) {
			return null;
		}
		getFilterRkList(entryKey);
		List<Integer> indexList = new ArrayList<Integer>(rowkeyList.size());
		for (int i = 0; i < this.filterRKList.size(); i++) {
			int val = this.filterRKList.get(i).intValue();
			if (rowkeyList.contains(val)) {
				indexList.add(Integer.valueOf(i));
			}
			if (indexList.size() == rowkeyList.size()) {
				break;
			}
		}
		return indexList;
	}

	/**
	 * Returns the given row indexes reordered into display order, dropping any that are not
	 * listed. Example: list [5,2,7] with keys [7,5] gives [5,7].
	 */
	public List<Integer> filterSortByRowKeys(String entryKey, List<Integer> rowkeyList) {
		if (!this.model.isFilterAndSortModel(entryKey)) {
			return null;
		}
		getFilterRkList(entryKey);
		List<Integer> indexList = new ArrayList<Integer>(rowkeyList.size());
		// 过滤后下标 -> 原始行号
		Map<Integer, Integer> tempMap = new HashMap<Integer, Integer>(rowkeyList.size());
		for (int i = 0; i < this.filterRKList.size(); i++) {
			int val = this.filterRKList.get(i).intValue();
			if (rowkeyList.contains(val)) {
				tempMap.put(i, val);
				indexList.add(Integer.valueOf(i));
			}
			if (tempMap.size() == rowkeyList.size()) {
				break;
			}
		}
		List<Integer> resultList = new ArrayList<Integer>(indexList.size());
		for (int i = 0; i < indexList.size(); i++) {
			resultList.add(tempMap.get(indexList.get(i)));
		}
		return resultList;
	}

	/**
	 * False when the entry has no state or the flag was never stored.
	 */
	public boolean isFilterAndSortModel(String entryKey) {
		Map<String, Object> entryState = this.model.getEntryState(entryKey);
		return entryState != null && entryState.get(ENTRY_ISFILTER) != null
				? ((Boolean) entryState.get(ENTRY_ISFILTER)).booleanValue() : false;
	}

	/**
	 * Returns a new default parameter when nothing is stored. Changes to the returned object
	 * persist only once they are written back through setEntryQueryParam.
	 */
	public EntryQueryParam getEntryQueryParam(String entryKey) {
		Map<String, Object> entryState = this.model.getEntryState(entryKey);
		if (entryState == null) {
			return new EntryQueryParam();
		}
		String str = entryState.get(ENTRY_QUERYPARAM) == null ? null : (String) entryState.get(ENTRY_QUERYPARAM);
		if (str == null) {
			return new EntryQueryParam();
		}
		return SerializationUtils.fromJsonString(str, EntryQueryParam.class);
	}

	/**
	 * Acts only on entries whose parent is an entry. When the parent's current row differs from
	 * the one saved in the parameter, it re-filters for the new parent row. The parameter is
	 * stored again afterwards because filterEntry skips storing it for a null collection.
	 */
	private void subEntryIsNeedReFilter(String entryKey, DynamicObjectCollection entryCollection,
			EntryQueryParam queryParam) {
		IDataEntityProperty prop = this.model.getProperty(entryKey);
		if (!(prop.getParent() instanceof EntryType)) {
			return;
		}
		String parentName = prop.getParent().getName();
		int parentIndex = this.model.getEntryCurrentRowIndex(parentName);

		if (queryParam.getParentIndex() != parentIndex) {
			queryParam.setParentIndex(parentIndex);
			filterEntry(entryKey, queryParam, entryCollection);
			setEntryQueryParam(entryKey, queryParam);
		}
	}
	
	/**
	 * 快速搜索字段数据返回
	 */
	public List<Object> searchEntryFieldData(String entryKey, EntryQueryParam queryParam,
			DynamicObjectCollection entryCollection, int startRowIndex, int endRowIndex) {
		// Returns the distinct, non-empty values of the search field for display positions from
		// startRowIndex up to endRowIndex. It returns null when there is no collection, no search
		// field, or the filter step yields null.
		EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "getFilterEntryRows");
		try {
			span.addTag(SPAN_ENTRYKEY, entryKey);
			span.addTag("startRowIndex", String.valueOf(startRowIndex));
			span.addTag("endRowIndex", String.valueOf(endRowIndex));
			span.addLocaleTag("searchFieldItemInfo", queryParam.getSearchFieldItemInfo());
			
			//数据集为空，返回
			if (entryCollection == null) {
				return null;
			}
			
			EntryFilterItemInfo searchFieldItemInfo = queryParam.getSearchFieldItemInfo();
			if (searchFieldItemInfo == null || StringUtils.isEmpty(searchFieldItemInfo.getSearchFieldName())) {
				return null;
			}
			String realFieldName = searchFieldItemInfo.getSearchFieldName();
			
			//快速搜索过滤后的行号集合
			ArrayList<Integer> searchFilterRKList = null;
			
			//非第一页取已缓存的行号集合，第一页按照过滤条件全量进行过滤
			if (startRowIndex > 0) {
				searchFilterRKList = getSearchFilterRkList(entryKey);
			} else {
				//第一步：内存过滤(过滤条件)
				List<DynamicObject> filterDataEntities = filterHandle(entryKey, queryParam, entryCollection, span);		
				// 返回排序后数据集
				filterDataEntities = sortHandle(filterDataEntities, queryParam, entryCollection);
				
				if (filterDataEntities == null) {
					return null;
				}
				span.addLocaleTag("filterDataEntities.size", filterDataEntities.size());
				
				//普通过滤后分录行号集合
				ArrayList<Integer> filterRkListTemp = getFilterRkList(entryKey);
				
				//去除已在过滤结果中的行号后的集合
				ArrayList<Integer> filterRkList = new ArrayList<>(10);
				if (filterRkListTemp != null) {
					// Cloned so the removals below leave the stored filter list untouched.
					filterRkList = (ArrayList<Integer>)filterRkListTemp.clone();	
				}
				
				//第二步：遍历过滤后的数据行
				//1、去除已在过滤结果中的行号
				//2、根据搜索字段的值去重，并记录过滤后的行号索引
				Set<Object> realFieldValueSet = new HashSet<Object>(filterDataEntities.size());
				searchFilterRKList = new ArrayList<Integer>(filterDataEntities.size());
				for (DynamicObject dynamicObject : filterDataEntities) {
					if (dynamicObject != null) {
						int currentRk =  dynamicObject.getInt("seq") - 1;
						// Leaves only rows from the normal filter list that the query did not
						// match.
						filterRkList.removeIf(rk-> rk.intValue() == currentRk);
						//数据去重
						Object val = getRealFieldVal(dynamicObject, realFieldName);
						// Set.add returns false for a value already seen, so the first row in
						// sorted order keeps each value. Null and blank values are skipped.
						if (val != null && (!"".equals(val.toString())) && realFieldValueSet.add(val)) {
							searchFilterRKList.add(currentRk);
						}
					}
				}
				
				//第三步：追加剩余行号中未重复的值，并重新排序
				searchFilterRKList = addSearchFilterRkForFilterRkList(searchFilterRKList, queryParam, entryCollection, filterRkList, realFieldValueSet);
				
				//第四步：设置过滤后的行号集合
				setSearchFilterRkList(entryKey, searchFilterRKList);
			}		
			
			span.addLocaleTag("searchFilterRKList.size", searchFilterRKList == null ? 0 : searchFilterRKList.size());
			
			//第五步，根据快速搜索的行号集合，返回分录数据
			return getEntryFieldDataList(realFieldName, entryCollection, searchFilterRKList, startRowIndex, endRowIndex);
		} finally {
			if (span != null) {
				span.close();
			}	
		}
	}

	/**
	 * Appends remaining rows whose value has not been seen yet. If any were added, the whole list
	 * is sorted again by the query's first sort item and mapped back to seq minus one. Passing a
	 * null collection to sortHandle works here because the list is never null. Without a sort item
	 * the appended rows stay at the end.
	 */
	private ArrayList<Integer> addSearchFilterRkForFilterRkList(ArrayList<Integer> searchFilterRKList, EntryQueryParam queryParam,
			DynamicObjectCollection entryCollection, ArrayList<Integer> filterRkList, Set<Object> realFieldValueSet) {
		if (filterRkList != null && filterRkList.size() > 0) {
			boolean isNewAdd = false;
			for (Integer rk : filterRkList) {
				DynamicObject dynamicObject = entryCollection.get(rk);
				Object val = getRealFieldVal(dynamicObject, queryParam.getSearchFieldItemInfo().getSearchFieldName());
				if (val != null && (!"".equals(val.toString())) && realFieldValueSet.add(val)) {					
					//没有重复才追加
					searchFilterRKList.add(rk);
					//表示是新追加的
					isNewAdd = true;
				}
			}
			
			if (isNewAdd) {
				List<DynamicObject> searchFilterDataEntities = new ArrayList<DynamicObject>(searchFilterRKList.size());
				for (Integer rk : searchFilterRKList) {
					searchFilterDataEntities.add(entryCollection.get(rk.intValue()));			
				}
				List<DynamicObject> newSearchFilterDataEntities = sortHandle(searchFilterDataEntities, queryParam, null);
				searchFilterRKList = new ArrayList<Integer>(newSearchFilterDataEntities.size());
	            for (DynamicObject dynamicObject : newSearchFilterDataEntities) {				
	            	searchFilterRKList.add(dynamicObject.getInt("seq") - 1);
				}
			}					
		}
		
		return searchFilterRKList;
	}
	
	/**
	 * 获取分录字段数据集合
	 *
	 * @param realFieldName 实际字段名
	 * @param entryCollection 分录实体集合
	 * @param filterRKList 筛选后分录行号
	 * @param startRowIndex 起始行号
	 * @param endRowIndex 截止行号
	 */
	private List<Object> getEntryFieldDataList(String realFieldName, DynamicObjectCollection entryCollection, ArrayList<Integer> filterRKList, int startRowIndex, int endRowIndex) {
		// A start past the list size gives an empty list; a start equal to the size leads to an
		// empty loop.
		if (filterRKList == null || (startRowIndex > filterRKList.size()) || StringUtils.isEmpty(realFieldName)) {
			//返回空集合
			return new ArrayList<Object>(0);
		}
		endRowIndex = Math.min(filterRKList.size(), endRowIndex);
		// Guards against a negative capacity when start is past the clamped end.
		List<Object> fieldValues = new ArrayList<Object>(endRowIndex - startRowIndex < 0 ? 16 : endRowIndex - startRowIndex);
		for (int i = startRowIndex; i < endRowIndex; i++) {
			Object realFieldVal = getRealFieldVal(entryCollection.get(filterRKList.get(i).intValue()), realFieldName);		
			fieldValues.add(realFieldVal);
		}
		return fieldValues;
	}
	
	/**
	 * 获取字段值
	 */
	private Object getRealFieldVal(DynamicObject dynamicObject, String realFieldName) {
		if (dynamicObject == null) {
			return "";
		}
		Object val = dynamicObject.get(realFieldName);
		if (val instanceof OrmLocaleValue) {
			return ((OrmLocaleValue) val).getLocaleValue();
		} else {
			if (val != null) {
				return val;
			} else {
				return "";
			}
		}
	}
}
