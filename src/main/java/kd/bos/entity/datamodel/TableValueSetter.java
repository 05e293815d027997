package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Field values for a batch of new entry rows, by field key and row: row i of the batch gets the
 * values set for i. A reference field takes the referenced object's id. The batch has as many rows
 * as the highest row given plus one.
 */
public class TableValueSetter {
    private final Map<String, List<Object>> values = new LinkedHashMap<>();
    private int count;

    public TableValueSetter() {
    }

    /**
     * Sets the value of the field in the given row (0-based) of the batch.
     */
    public void set(String field, Object value, int row) {
        List<Object> column = values.get(field);
        if (column == null) {
            column = new ArrayList<>();
            values.put(field, column);
        }
        while (column.size() <= row) {
            column.add(null);
        }
        column.set(row, value);
        count = Math.max(count, row + 1);
    }

    /**
     * The value set for the field in the row, or null.
     */
    public Object get(String field, int row) {
        List<Object> column = values.get(field);
        return column == null || row >= column.size() ? null : column.get(row);
    }

    /**
     * The fields that were given values, in the order they were first set.
     */
    public Set<String> getFields() {
        return values.keySet();
    }

    /**
     * The number of rows of the batch.
     */
    public int getCount() {
        return count;
    }
}
