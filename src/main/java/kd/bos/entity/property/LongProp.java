package kd.bos.entity.property;

/**
 * A long integer field, as a primary key: long ids.
 */
public class LongProp extends FieldProp {

    public LongProp() {
    }

    public LongProp(String name) {
        super(name, Long.class);
    }
}
