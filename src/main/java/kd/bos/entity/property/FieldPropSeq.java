package kd.bos.entity.property;

/**
 * The places of the kinds of fields in the order in which default values are applied.
 */
public enum FieldPropSeq {
    SimpleProp(0);

    private final int value;

    FieldPropSeq(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
