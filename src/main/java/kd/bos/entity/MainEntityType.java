package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * The root type of a bill or a base-data record: the database route of its tables, its main
 * organization field and its operations.
 */
public class MainEntityType extends EntityType {
    /**
     * The type of a form that holds no data.
     */
    public static final MainEntityType Empty = new MainEntityType("");

    private String dbRouteKey;
    private String mainOrg;
    private List<Map<String, Object>> operations = new ArrayList<>();

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /**
     * A new root object of this type, with no default values.
     */
    public Object createInstance() {
        return new DynamicObject(this);
    }

    /**
     * The fields of every level by name.
     */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        addFields(this, fields);
        return fields;
    }

    private static void addFields(EntityType type, Map<String, IDataEntityProperty> fields) {
        fields.putAll(type.getFields());
        for (ICollectionProperty entry : type.getProperties().getCollectionProperties(false)) {
            IDataEntityType itemType = entry.getItemType();
            if (itemType instanceof EntityType) {
                addFields((EntityType) itemType, fields);
            }
        }
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    /**
     * The operations of the type, each a map with its "type" and its "parameter" map.
     */
    public List<Map<String, Object>> getOperations() {
        return operations;
    }

    public void setOperations(List<Map<String, Object>> operations) {
        this.operations = operations;
    }
}
