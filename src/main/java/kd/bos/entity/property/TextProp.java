/*
 * A form field holding String values, built on FieldProp's default and write handling.
 */
package kd.bos.entity.property;

/**
 * A text field.
 */
public class TextProp extends FieldProp {

    public TextProp() {
    }

    public TextProp(String name) {
        super(name, String.class);
    }
}
