package kd.bos.dataentity.entity;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The runtime state of one data entity: which properties are dirty and which changed for the
 * business, whether it was read from the database, whether rows were removed from its entries,
 * the paging of its entries, the cache state of each entry and its primary-key snapshots.
 */
public class DataEntityState {
    private static final AtomicLong INSTANCE_IDS = new AtomicLong();
    private final DynamicObject dataEntity;
    private final long instanceId = INSTANCE_IDS.incrementAndGet();
    private BitSet dirtyFlags = new BitSet();
    private BitSet bizChangeFlags = new BitSet();
    private boolean fromDatabase;
    private Boolean removedItems;
    private Map<String, EntryInfo> entryInfos;
    private final Map<String, Boolean> cacheStates = new HashMap<>();
    private PkSnapshotSet pkSnapshotSet;

    DataEntityState(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    void setChanged(int ordinal) {
        dirtyFlags.set(ordinal);
        bizChangeFlags.set(ordinal);
    }

    /**
     * The dirty properties by ordinal, as the bytes of a BitSet.
     */
    public byte[] getDirtyFlags() {
        return dirtyFlags.toByteArray();
    }

    public void setDirtyFlags(byte[] dirtyFlags) {
        this.dirtyFlags = BitSet.valueOf(dirtyFlags);
    }

    public boolean isDirty() {
        return !dirtyFlags.isEmpty();
    }

    /**
     * Marks every property dirty and changed, or clears both marks.
     */
    public void setDirty(boolean dirty) {
        dirtyFlags.clear();
        bizChangeFlags.clear();
        if (dirty) {
            int count = dataEntity.getDataEntityType().getProperties().size();
            dirtyFlags.set(0, count);
            bizChangeFlags.set(0, count);
        }
    }

    public byte[] getBizChangeFlags() {
        return bizChangeFlags.toByteArray();
    }

    public void setBizChangeFlags(byte[] bizChangeFlags) {
        this.bizChangeFlags = BitSet.valueOf(bizChangeFlags);
    }

    public boolean isBizChanged() {
        return !bizChangeFlags.isEmpty();
    }

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public Boolean getRemovedItems() {
        return removedItems;
    }

    public void setRemovedItems(Boolean removedItems) {
        this.removedItems = removedItems;
    }

    /**
     * The paging of the entries that were loaded by page, by entry name; null when none was.
     */
    public Map<String, EntryInfo> getEntryInfos() {
        return entryInfos;
    }

    public void setEntryInfos(Map<String, EntryInfo> entryInfos) {
        this.entryInfos = entryInfos;
    }

    public EntryInfo getEntryInfo(String entryName) {
        return entryInfos == null ? null : entryInfos.get(entryName);
    }

    /**
     * The absolute index of the first row held of the entry: 0 unless it was loaded by page.
     */
    public int getEntryStartRowIndex(String entryName) {
        EntryInfo entryInfo = getEntryInfo(entryName);
        return entryInfo == null ? 0 : entryInfo.getStartRowIndex();
    }

    /**
     * True when an entry holds only a page of its rows.
     */
    public boolean isSplitPage() {
        if (entryInfos != null) {
            for (EntryInfo entryInfo : entryInfos.values()) {
                if (entryInfo.getRowCount() != null && entryInfo.getRowCount() > entryInfo.getPageSize()) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean getCacheState(String entryName) {
        return Boolean.TRUE.equals(cacheStates.get(entryName));
    }

    public void setCacheState(String entryName, boolean cached) {
        cacheStates.put(entryName, cached);
    }

    public Map<String, Boolean> getCacheStates() {
        return cacheStates;
    }

    public PkSnapshotSet getPkSnapshotSet() {
        return pkSnapshotSet;
    }

    public void setPkSnapshotSet(PkSnapshotSet pkSnapshotSet) {
        this.pkSnapshotSet = pkSnapshotSet;
    }

    /**
     * An id of this object in this process, standing in for a primary key it lacks.
     */
    public Object getInstanceId() {
        return instanceId;
    }
}
