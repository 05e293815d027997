package kd.bos.entity;

/**
 * The type of records referenced by another entity, with their number field.
 */
public class RefEntityType extends EntityType {
    private String numberProperty;

    public RefEntityType() {
    }

    public RefEntityType(String name) {
        super(name);
    }

    public String getNumberProperty() {
        return numberProperty;
    }

    public void setNumberProperty(String numberProperty) {
        this.numberProperty = numberProperty;
    }
}
