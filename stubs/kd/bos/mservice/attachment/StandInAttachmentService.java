package kd.bos.mservice.attachment;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;

/**
 * Stand-in for the attachment service of the file server, which is not part of this library: it
 * keeps no files, copies attachment rows from one collection to the other and counts the
 * references to each file in memory.
 */
public class StandInAttachmentService implements IAttachmentService {
    private static final Map<String, Integer> REF_COUNTS = new ConcurrentHashMap<>();

    /**
     * Adds a copy of each source row to the target, a new reference to the file the row names
     * ("fbasedataid_id"); the page makes no difference here.
     */
    @Override
    public void copyAttachmentField(DynamicObjectCollection source, DynamicObjectCollection target, String pageId) {
        for (DynamicObject row : source) {
            target.add((DynamicObject) OrmUtils.clone(row, false, true));
            if (row.getDataEntityType().getProperties().get("fbasedataid_id") != null) {
                increaseRefCount(String.valueOf(row.get("fbasedataid_id")));
            }
        }
    }

    @Override
    public void increaseRefCount(String value) {
        REF_COUNTS.merge(value, 1, Integer::sum);
    }

    /**
     * The references counted to the file the value names.
     */
    public static int getRefCount(String value) {
        return REF_COUNTS.getOrDefault(value, 0);
    }
}
