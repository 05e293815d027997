package kd.bos.entity.property;

/**
 * A flex (auxiliary-attribute) field of a base-data field: its value is the id of a saved
 * combination of flex values.
 */
public class FlexProp extends FieldProp {
    private String basePropertyKey;
    private Object flexTypeId;

    public FlexProp() {
    }

    public FlexProp(String name, String basePropertyKey, Object flexTypeId) {
        super(name, Long.class);
        this.basePropertyKey = basePropertyKey;
        this.flexTypeId = flexTypeId;
    }

    /**
     * The base-data field this flex field belongs to.
     */
    public String getBasePropertyKey() {
        return basePropertyKey;
    }

    public void setBasePropertyKey(String basePropertyKey) {
        this.basePropertyKey = basePropertyKey;
    }

    public Object getFlexTypeId() {
        return flexTypeId;
    }

    public void setFlexTypeId(Object flexTypeId) {
        this.flexTypeId = flexTypeId;
    }
}
