/*
 * A serializable pair whose two public final fields are set once in the constructor and read
 * directly.
 */
package kd.bos.dataentity;

import java.io.Serializable;

/**
 * A pair of values.
 */
public class Tuple<T1, T2> implements Serializable {
    private static final long serialVersionUID = 1L;
    public final T1 item1;
    public final T2 item2;

    public Tuple(T1 item1, T2 item2) {
        this.item1 = item1;
        this.item2 = item2;
    }
}
