package kd.bos.entity.property;

/**
 * The field holding when a row was last modified.
 */
public class ModifyDateProp extends DateTimeProp {

    public ModifyDateProp() {
    }

    public ModifyDateProp(String name) {
        super(name);
    }
}
