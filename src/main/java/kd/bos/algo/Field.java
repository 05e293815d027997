/*
 * A serializable column descriptor with only a name, which RowMeta matches without regard to case.
 */
package kd.bos.algo;

import java.io.Serializable;

/**
 * One column of a data set.
 */
public class Field implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;

    public Field(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
