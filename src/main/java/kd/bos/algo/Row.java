/*
 * Holds one data-set row as an array read by position; name lookups go through its RowMeta, and
 * the typed getters convert the raw value.
 */
package kd.bos.algo;

import java.io.Serializable;

/**
 * One row of a data set: its values in the order of its columns, read by position or by column
 * name (the case ignored).
 */
public class Row implements Serializable {
    private static final long serialVersionUID = 1L;
    private final RowMeta rowMeta;
    private final Object[] values;

    /**
     * The array is kept as passed, so its order must match the RowMeta's fields.
     */
    public Row(RowMeta rowMeta, Object... values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String name) {
        int index = rowMeta.getFieldIndex(name);
        if (index < 0) {
            // getFieldIndex gives -1 for an unknown name, which is reported here as an
            // AlgoException instead of an array index error.
            throw new AlgoException("Field not found: " + name);
        }
        return values[index];
    }

    public String getString(int index) {
        Object value = get(index);
        return value == null ? null : value.toString();
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public Long getLong(int index) {
        Object value = get(index);
        // Any Number is narrowed with longValue, so a BigDecimal 2.5 gives 2.
        return value == null ? null : Long.valueOf(((Number) value).longValue());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
    }
}
