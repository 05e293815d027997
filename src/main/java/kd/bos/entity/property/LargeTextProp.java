package kd.bos.entity.property;

/**
 * A long text field; the model copies its companion "<name>_Tag" field with it.
 */
public class LargeTextProp extends TextProp {

    public LargeTextProp() {
    }

    public LargeTextProp(String name) {
        super(name);
    }
}
