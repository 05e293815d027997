package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.entryfilter.EntryQueryParam;

/**
 * Where a form data model keeps its data: the rows of the root and of its entries, read, added,
 * moved and deleted by index, plus the entry filter state and the page cache behind them. Row
 * indexes are absolute; a sub-entry is the one under its parent entry's current row.
 */
public interface IDataModelRepository {

    void updateCache(String pageId);

    void updateEntryCache(String pageId, DynamicObjectCollection colls);

    void addNewRows(String entryKey, DynamicObject[] entryRows);

    void insertEntryRow(String entryKey, int row, DynamicObject[] entryRows);

    void insertEntryRow(EntryProp prop, int row, DynamicObject entryRow);

    void appendEntryRows(EntryProp prop, int row, DynamicObject[] entryRows);

    DynamicObject getDataEntityByField(IDataEntityProperty prop, int rowIndex, int parentRowIndex);

    int getEntryRowCount(String entryKey);

    void moveEntryBlockRows(EntryProp prop, int startIndex, int len, int toIndex);

    void moveEntryBlockRows(EntryProp prop, int[] formIndexs, int toIndex, String direct);

    void swapEntryRow(String entryName, int rowIndex1, int rowIndex2);

    void deleteEntryRows(String entryKey, int[] rows);

    void deleteEntryData(String entryName);

    DynamicObject getEntryRow(String entryKey, int rowIndex);

    DynamicObject getEntryRow(String entryKey, int rowIndex, int parentRowIndex);

    DynamicObjectCollection getEntry(String entryKey);

    DynamicObject[] getEntry(String entryName, int startRowIndex, int endRowIndex);

    DynamicObject getRootEntity();

    void release();

    void cacheExpireAfter(int timeout);

    boolean isExistDataEntity();

    void filterEntry(String entryKey, EntryQueryParam queryParam);

    List<Object> searchEntryFieldData(String entryKey, EntryQueryParam queryParam, int startRowIndex,
            int endRowIndex);

    int getFilterEntryRowCount(String entryKey);

    DynamicObject[] getFilterEntryRows(String entryKey, int startRowIndex, int endRowIndex);

    List<Integer> getFilterEntryRowKeys(String entryKey, int startRowIndex, int endRowIndex);

    List<Integer> getFilterIndexByRowKeys(String entryKey, List<Integer> rowkeyList);

    List<Integer> filterSortByRowKeys(String entryKey, List<Integer> rowkeyList);

    boolean isFilterAndSortModel(String entryKey);

    EntryQueryParam getEntryQueryParam(String entryKey);

    List<Object> getAlreadyDelEntryRows(String entryKey);
}
