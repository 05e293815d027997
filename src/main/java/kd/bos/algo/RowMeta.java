package kd.bos.algo;

import java.io.Serializable;

/**
 * The columns of a data set, in order.
 */
public class RowMeta implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Field[] fields;

    public RowMeta(Field... fields) {
        this.fields = fields;
    }

    public Field[] getFields() {
        return fields;
    }

    /**
     * The position of the column with this name, the case ignored; -1 when there is none.
     */
    public int getFieldIndex(String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }
}
