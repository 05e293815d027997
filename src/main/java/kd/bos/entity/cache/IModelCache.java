package kd.bos.entity.cache;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.entryfilter.EntryQueryParam;

/**
 * The store that keeps one page's model data between requests: the root object and the rows of
 * each entry, read and edited row by row, plus the filter, sort and quick-search state of the
 * entries. Row indexes are 0-based positions in the whole entry.
 */
public interface IModelCache {

    /**
     * The stored root object, without its entry rows.
     */
    DynamicObject getRootDataEntity();

    /**
     * Records on the root that rows were removed (null or false leaves it as it is).
     */
    void setRemovedItemFlag(Boolean b);

    DynamicObject getEntryRowDataEntity(String entryName, int rowIndex);

    /**
     * The rows from startRowIndex up to, not including, endRowIndex.
     */
    List<DynamicObject> getEntryRowDataEntities(String entryName, int startRowIndex, int endRowIndex);

    void appendEntryRows(String entryName, DynamicObject[] rows);

    void insertEntryRows(String entryName, int rowIndex, DynamicObject[] rows);

    /**
     * Puts the rows at rowIndex, as rows appended after the row before it.
     */
    void appendEntryRows(String entryName, int rowIndex, DynamicObject[] rows);

    void delEntryRows(String entryName, int[] rowIndices);

    /**
     * Moves len rows starting at startIndex to toIndex.
     */
    void moveEntryBlockRows(String entryName, int startIndex, int len, int toIndex);

    /**
     * Moves the given rows next to toIndex; direct is a {@code DragRowPosition} value, which for
     * a tree entry also sets the moved rows' parent.
     */
    void moveEntryBlockRows(String entryName, int[] formIndexs, int toIndex, String direct);

    void swapEntryRow(String entryName, int rowIndex1, int rowIndex2);

    /**
     * Stores the whole object: the root and every entry.
     */
    void storeAll(DynamicObject dataEntity);

    /**
     * Replaces the stored rows of the entry the collection belongs to.
     */
    void storeEntry(DynamicObjectCollection rows);

    int getEntryRowCount(String entryName);

    /**
     * Writes the root and the rows read from this cache that were changed since.
     */
    void storeChanged();

    /**
     * The root object with all its entry rows.
     */
    DynamicObject getAll();

    void deleteEntryData(String entryName);

    DynamicObjectCollection getEntryRowDataEntities(EntryProp prop);

    /**
     * Deletes everything stored for the page.
     */
    void release();

    /**
     * Whether rows or the root read from this cache were changed and not stored yet.
     */
    boolean isChanged();

    /**
     * Keeps the page's data for timeout more seconds.
     */
    void expireAfter(int timeout);

    boolean isExistDataEntity();

    void filterEntry(String entryKey, EntryQueryParam queryParam);

    /**
     * The distinct values of the query's search field, at positions startRowIndex up to
     * endRowIndex.
     */
    List<Object> searchEntryFieldData(String entryKey, EntryQueryParam queryParam, int startRowIndex,
            int endRowIndex);

    int getFilterEntryRowCount(String entryKey);

    /**
     * The rows at display positions startRowIndex up to endRowIndex.
     */
    DynamicObject[] getFilterEntryRows(String entryKey, int startRowIndex, int endRowIndex);

    /**
     * The row indexes at display positions startRowIndex up to endRowIndex.
     */
    List<Integer> getFilterEntryRowKeys(String entryKey, int startRowIndex, int endRowIndex);

    /**
     * The display positions of the given row indexes.
     */
    List<Integer> getFilterIndexByRowKeys(String entryKey, List<Integer> rowkeyList);

    /**
     * The given row indexes in display order.
     */
    List<Integer> filterSortByRowKeys(String entryKey, List<Integer> rowkeyList);

    boolean isFilterAndSortModel(String entryKey);

    EntryQueryParam getEntryQueryParam(String entryKey);
}
