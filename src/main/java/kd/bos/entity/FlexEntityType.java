package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.flex.FlexProperty;

/**
 * The type of the values of a flex field: its flex properties.
 */
public class FlexEntityType extends EntityType {
    private List<FlexProperty> flexProperties = new ArrayList<>();

    public FlexEntityType() {
    }

    public FlexEntityType(String name) {
        super(name);
    }

    public List<FlexProperty> getFlexProperties() {
        return flexProperties;
    }

    public void setFlexProperties(List<FlexProperty> flexProperties) {
        this.flexProperties = flexProperties;
    }
}
