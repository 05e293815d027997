package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.EntryInfo;

/**
 * A form's data model as its collaborators see it: context variables, entry row creation,
 * appending and moving, entry paging and totals. AbstractFormDataModel implements it.
 */
public interface IDataModel {

    <T> T getContextVariable(String name);

    int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values);

    int[] appendEntryRow(String entryKey, int row, int count);

    int[] getEntryNextRows(String entryKey, int row, boolean includeSelf);

    int getEntryNextRowCount(String entryKey, int row);

    EntryInfo getEntryPageInfo(String entryKey);

    void cacheExpireAfter(int timeout);

    void setEntryRowTop(String entryKey, int[] rowIndexs);

    void setEntryRowBottom(String entryKey, int[] rowIndexs);

    void totalEntriesByCondition(String fieldKey, List<Tuple<BigDecimal, BigDecimal>> valueList);

    /**
     * Whether the page's model is kept in the database table cache rather than in Redis; the
     * Redis page cache unless a model says otherwise.
     */
    default boolean useTableCache() {
        return false;
    }

    /**
     * The number of entry rows a paged entry shows at a time; batch fill stops at the end of the
     * page.
     */
    default int getEntryPageSize() {
        return 100;
    }
}
