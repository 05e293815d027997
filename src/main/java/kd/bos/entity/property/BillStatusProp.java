package kd.bos.entity.property;

/**
 * The status field of a bill or a base-data record.
 */
public class BillStatusProp extends ComboProp {

    public BillStatusProp() {
    }

    public BillStatusProp(String name) {
        super(name);
    }
}
