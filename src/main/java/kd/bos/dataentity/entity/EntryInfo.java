package kd.bos.dataentity.entity;

/**
 * The paging of one entry: the index of its first row held, its page size and its total row
 * count (null when not known).
 */
public class EntryInfo {
    private int startRowIndex;
    private int pageSize;
    private Integer rowCount;

    public int getStartRowIndex() {
        return startRowIndex;
    }

    public void setStartRowIndex(int startRowIndex) {
        this.startRowIndex = startRowIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public Integer getRowCount() {
        return rowCount;
    }

    public void setRowCount(Integer rowCount) {
        this.rowCount = rowCount;
    }
}
