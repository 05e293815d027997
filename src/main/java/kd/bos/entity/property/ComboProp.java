package kd.bos.entity.property;

/**
 * A field whose value is chosen from a list.
 */
public class ComboProp extends FieldProp {

    public ComboProp() {
    }

    public ComboProp(String name) {
        super(name, String.class);
    }
}
