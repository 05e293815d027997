package kd.bos.entity.cache;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.entryfilter.EntryQueryParam;

/**
 * The page-model store kept in database tables ({@code ModelDataTable}) instead of Redis, for
 * models that use the table cache. Not written yet: every member throws
 * UnsupportedOperationException.
 */
public class TableModelCache implements IModelCache {

    public TableModelCache(IRefrencedataProvider refProvide, MainEntityType dt, String pageId) {
        throw unsupported("TableModelCache");
    }

    /**
     * The highest seq among the entry's rows of the first batch.
     */
    public int getMaxSeqInBatch1(String entryKey) {
        throw unsupported("getMaxSeqInBatch1");
    }

    /**
     * The ids of the entry's rows that were deleted.
     */
    public List<Object> getAlreadyDelEntryRows(String entryKey) {
        throw unsupported("getAlreadyDelEntryRows");
    }

    @Override
    public DynamicObject getRootDataEntity() {
        throw unsupported("getRootDataEntity");
    }

    @Override
    public void setRemovedItemFlag(Boolean b) {
        throw unsupported("setRemovedItemFlag");
    }

    @Override
    public DynamicObject getEntryRowDataEntity(String entryName, int rowIndex) {
        throw unsupported("getEntryRowDataEntity");
    }

    @Override
    public List<DynamicObject> getEntryRowDataEntities(String entryName, int startRowIndex, int endRowIndex) {
        throw unsupported("getEntryRowDataEntities");
    }

    @Override
    public void appendEntryRows(String entryName, DynamicObject[] rows) {
        throw unsupported("appendEntryRows");
    }

    @Override
    public void insertEntryRows(String entryName, int rowIndex, DynamicObject[] rows) {
        throw unsupported("insertEntryRows");
    }

    @Override
    public void appendEntryRows(String entryName, int rowIndex, DynamicObject[] rows) {
        throw unsupported("appendEntryRows");
    }

    @Override
    public void delEntryRows(String entryName, int[] rowIndices) {
        throw unsupported("delEntryRows");
    }

    @Override
    public void moveEntryBlockRows(String entryName, int startIndex, int len, int toIndex) {
        throw unsupported("moveEntryBlockRows");
    }

    @Override
    public void moveEntryBlockRows(String entryName, int[] formIndexs, int toIndex, String direct) {
        throw unsupported("moveEntryBlockRows");
    }

    @Override
    public void swapEntryRow(String entryName, int rowIndex1, int rowIndex2) {
        throw unsupported("swapEntryRow");
    }

    @Override
    public void storeAll(DynamicObject dataEntity) {
        throw unsupported("storeAll");
    }

    @Override
    public void storeEntry(DynamicObjectCollection rows) {
        throw unsupported("storeEntry");
    }

    @Override
    public int getEntryRowCount(String entryName) {
        throw unsupported("getEntryRowCount");
    }

    @Override
    public void storeChanged() {
        throw unsupported("storeChanged");
    }

    @Override
    public DynamicObject getAll() {
        throw unsupported("getAll");
    }

    @Override
    public void deleteEntryData(String entryName) {
        throw unsupported("deleteEntryData");
    }

    @Override
    public DynamicObjectCollection getEntryRowDataEntities(EntryProp prop) {
        throw unsupported("getEntryRowDataEntities");
    }

    @Override
    public void release() {
        throw unsupported("release");
    }

    @Override
    public boolean isChanged() {
        throw unsupported("isChanged");
    }

    @Override
    public void expireAfter(int timeout) {
        throw unsupported("expireAfter");
    }

    @Override
    public boolean isExistDataEntity() {
        throw unsupported("isExistDataEntity");
    }

    @Override
    public void filterEntry(String entryKey, EntryQueryParam queryParam) {
        throw unsupported("filterEntry");
    }

    @Override
    public List<Object> searchEntryFieldData(String entryKey, EntryQueryParam queryParam, int startRowIndex,
            int endRowIndex) {
        throw unsupported("searchEntryFieldData");
    }

    @Override
    public int getFilterEntryRowCount(String entryKey) {
        throw unsupported("getFilterEntryRowCount");
    }

    @Override
    public DynamicObject[] getFilterEntryRows(String entryKey, int startRowIndex, int endRowIndex) {
        throw unsupported("getFilterEntryRows");
    }

    @Override
    public List<Integer> getFilterEntryRowKeys(String entryKey, int startRowIndex, int endRowIndex) {
        throw unsupported("getFilterEntryRowKeys");
    }

    @Override
    public List<Integer> getFilterIndexByRowKeys(String entryKey, List<Integer> rowkeyList) {
        throw unsupported("getFilterIndexByRowKeys");
    }

    @Override
    public List<Integer> filterSortByRowKeys(String entryKey, List<Integer> rowkeyList) {
        throw unsupported("filterSortByRowKeys");
    }

    @Override
    public boolean isFilterAndSortModel(String entryKey) {
        throw unsupported("isFilterAndSortModel");
    }

    @Override
    public EntryQueryParam getEntryQueryParam(String entryKey) {
        throw unsupported("getEntryQueryParam");
    }

    private static UnsupportedOperationException unsupported(String member) {
        return new UnsupportedOperationException("TableModelCache." + member + ": the table cache is not written yet");
    }
}
