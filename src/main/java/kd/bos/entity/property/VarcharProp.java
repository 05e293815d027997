/*
 * A form field whose values are Strings, built through FieldProp with type String.
 */
package kd.bos.entity.property;

/**
 * A string primary-key field.
 */
public class VarcharProp extends FieldProp {

    public VarcharProp() {
    }

    public VarcharProp(String name) {
        super(name, String.class);
    }
}
