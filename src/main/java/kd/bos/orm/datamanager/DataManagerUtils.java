package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Hands out the data manager of an entity type.
 */
public class DataManagerUtils {
    private DataManagerUtils() {
    }

    public static IDataManager getDataManager(IDataEntityType type) {
        throw new UnsupportedOperationException("DataManagerUtils.getDataManager: no ORM layer yet");
    }
}
