package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Hands out the data manager of an entity type.
 */
public class DataManagerUtils {
    private DataManagerUtils() {
    }

    /**
     * A data manager for a bill type (bills with their entries) or an entry type (entry rows).
     */
    public static IDataManager getDataManager(IDataEntityType type) {
        return new DataManager(type);
    }
}
