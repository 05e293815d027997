package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

/**
 * The field choosing which base-data entity an item-class field refers to: its value is one of
 * its base entity ids.
 */
public class ItemClassTypeProp extends FieldProp {
    private List<String> baseEntityIds = new ArrayList<>();

    public ItemClassTypeProp() {
    }

    public ItemClassTypeProp(String name) {
        super(name, String.class);
    }

    public List<String> getBaseEntityIds() {
        return baseEntityIds;
    }

    public void setBaseEntityIds(List<String> baseEntityIds) {
        this.baseEntityIds = baseEntityIds;
    }
}
