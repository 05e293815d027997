/*
 * Forward-only cursor over a list of rows with a case-insensitive column set; callers advance with
 * next() and then read values from the current row with getObject.
 */
package kd.bos.entity.report;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 报表返回的实体对象
 *
 */
@SdkPublic
public class ReportRowSet implements Serializable {

    private static final long serialVersionUID = 1719414553034412108L;
    /**
     * Starts before the first row, so next() must be called before getObject.
     */
    private transient int currentIndex = -1;
    private Set<String> columnNameSet;
    private List<Row> rowData;

    /**
     * Row count captured at construction; a null list gives 0, so next() returns false at once.
     */
    private int size_s = 0;

    @SdkInternal
    public ReportRowSet(RowMeta metaData, List<Row> rowData) {
        initColumnNameSet(metaData);
        this.rowData = rowData;
        if (rowData != null) {
            size_s = rowData.size();
        }
    }

    /**
     * The cursor is not serialized; a row set read back starts before its first row again.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        currentIndex = -1;
    }

    private void initColumnNameSet(RowMeta metaData) {
        // Names are stored lowercased, and containsColumn and getObject lowercase their argument
        // as well, so lookups ignore case.
        columnNameSet = new HashSet<>(32);
        Field[] fields = metaData.getFields();
        for (int i = 0; i < fields.length; i++) {
            columnNameSet.add(fields[i].getName().toLowerCase());
        }
    }

    public boolean next() {
        currentIndex++;
        // Past the end the index keeps growing on each call, but next() keeps returning false.
        if (currentIndex >= size_s) {
            return false;
        }
        return true;
    }

    @SdkInternal
    public String[] getColumnNames() {
        String[] columnNames = new String[columnNameSet.size()];
        return columnNameSet.toArray(columnNames);
    }

    @SdkInternal
    public boolean containsColumn(String columnName) {
        return columnNameSet.contains(columnName.toLowerCase());
    }

    public Object getObject(String columnName) {
        if (rowData != null) {
            // Reads the row at the cursor; a null row entry yields null.
            Row row = rowData.get(currentIndex);
            if (row == null) {
                return null;
            }
            return row.get(columnName.toLowerCase());
        }
        return null;
    }

    @SdkInternal
    public int size() {
        return size_s;
    }
}
