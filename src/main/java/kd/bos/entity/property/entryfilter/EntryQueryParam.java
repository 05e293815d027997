package kd.bos.entity.property.entryfilter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.util.CollectionUtils;

/**
 * What a user asked of an entry's rows: filter rows (the entry's default ones and the user's
 * own), sort items, a quick-search field, and the parent row (for a sub-entry) it was built for;
 * -1 when not set.
 */
public class EntryQueryParam {
    private List<EntryFilterItemInfo> filterItems = new ArrayList<>();
    private List<EntryFilterItemInfo> defaultFilterRows = new ArrayList<>();
    private List<EntrySortItemInfo> sortItems = new ArrayList<>();
    private EntryFilterItemInfo searchFieldItemInfo;
    private int parentIndex = -1;

    public List<EntryFilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public void setFilterItems(List<EntryFilterItemInfo> filterItems) {
        this.filterItems = filterItems;
    }

    public List<EntryFilterItemInfo> getDefaultFilterRows() {
        return defaultFilterRows;
    }

    public void setDefaultFilterRows(List<EntryFilterItemInfo> defaultFilterRows) {
        this.defaultFilterRows = defaultFilterRows;
    }

    public List<EntrySortItemInfo> getSortItems() {
        return sortItems;
    }

    public void setSortItems(List<EntrySortItemInfo> sortItems) {
        this.sortItems = sortItems;
    }

    public EntryFilterItemInfo getSearchFieldItemInfo() {
        return searchFieldItemInfo;
    }

    public void setSearchFieldItemInfo(EntryFilterItemInfo searchFieldItemInfo) {
        this.searchFieldItemInfo = searchFieldItemInfo;
    }

    public int getParentIndex() {
        return parentIndex;
    }

    public void setParentIndex(int parentIndex) {
        this.parentIndex = parentIndex;
    }

    /**
     * True when there is a filter row or a sort item with a sort style.
     */
    public boolean needFilterAndSort() {
        if (!CollectionUtils.isEmpty(filterItems) || !CollectionUtils.isEmpty(defaultFilterRows)) {
            return true;
        }
        if (sortItems != null) {
            for (EntrySortItemInfo sortItem : sortItems) {
                if (sortItem != null && sortItem.getSortStyle() != EntrySortItemInfo.SORT_NONE) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The filter rows as one condition: the default rows, then the user's rows, each joined to
     * the ones before it by its logic.
     */
    public FilterCondition buildFilterCondition() {
        FilterCondition condition = new FilterCondition();
        if (defaultFilterRows != null) {
            condition.getFilterRows().addAll(defaultFilterRows);
        }
        if (filterItems != null) {
            condition.getFilterRows().addAll(filterItems);
        }
        return condition;
    }
}
