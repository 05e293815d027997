package kd.bos.entity.flex;

/**
 * One item of a flex field (an auxiliary attribute): its id and its field key.
 */
public class FlexProperty {
    private final long id;
    private final String flexField;

    public FlexProperty(long id, String flexField) {
        this.id = id;
        this.flexField = flexField;
    }

    public long getId() {
        return id;
    }

    public String getFlexField() {
        return flexField;
    }
}
