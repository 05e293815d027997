package kd.bos.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDException;

/**
 * The entity types of this process, by name.
 */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    /**
     * Serves the type under its name from now on.
     */
    public static void putDataEntityType(MainEntityType type) {
        TYPES.put(type.getName(), type);
    }

    public static MainEntityType getDataEntityType(String name) {
        MainEntityType type = TYPES.get(name);
        if (type == null) {
            throw new KDException("Entity type " + name + " not found");
        }
        return type;
    }

    /**
     * The operations of the named types that are known, by type name.
     */
    public static Map<String, List<Map<String, Object>>> getDataEntityOperations(Set<String> names) {
        Map<String, List<Map<String, Object>>> operations = new HashMap<>();
        for (String name : names) {
            MainEntityType type = TYPES.get(name);
            if (type != null) {
                operations.put(name, type.getOperations());
            }
        }
        return operations;
    }
}
