package kd.bos.entity.entry;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.exception.KDBizException;

/**
 * Guards the number of rows an entry may hold. The limit is the system property
 * {@code bos.entry.maxrows} (default 100000), read on every check.
 */
public class EntryRowLimiterService {
    public static final String MAX_ROWS_KEY = "bos.entry.maxrows";
    public static final int DEFAULT_MAX_ROWS = 100000;

    private EntryRowLimiterService() {
    }

    /**
     * Throws when totalRows, the entry's row count once the pending rows are added, is above the
     * limit. fieldCount, the number of properties of one row, is only reported in the message.
     */
    public static void checkEntryRowsByCount(AbstractFormDataModel model, String entityNumber, int fieldCount,
            int totalRows) {
        int maxRows = Integer.getInteger(MAX_ROWS_KEY, DEFAULT_MAX_ROWS);
        if (totalRows > maxRows) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("单据“%1$s”的分录行数%2$s（每行%3$s个字段）超过了允许的最大行数%4$s。",
                            "EntryRowLimiterService_0", "bos-entity-core", new Object[0]),
                    entityNumber, totalRows, fieldCount, maxRows));
        }
    }
}
