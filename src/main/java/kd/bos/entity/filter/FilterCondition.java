package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.property.entryfilter.EntryFilterItemInfo;

/**
 * A filter on rows, as a list of filter rows applied left to right: each row after the first is
 * joined to the result of the rows before it by its own logic ("and" or "or"); the first row's
 * logic is not used. No rows means no filter.
 */
public class FilterCondition {
    private List<EntryFilterItemInfo> filterRows = new ArrayList<>();

    public List<EntryFilterItemInfo> getFilterRows() {
        return filterRows;
    }

    public void setFilterRows(List<EntryFilterItemInfo> filterRows) {
        this.filterRows = filterRows;
    }
}
