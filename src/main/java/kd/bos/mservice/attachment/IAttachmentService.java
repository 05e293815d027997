package kd.bos.mservice.attachment;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * The attachment service, which keeps attachment and picture files.
 */
public interface IAttachmentService {
    /**
     * Copies the attachment rows of a field into the target rows, as files of the page.
     */
    void copyAttachmentField(DynamicObjectCollection source, DynamicObjectCollection target, String pageId);

    /**
     * Counts one more reference to the stored file the value names.
     */
    void increaseRefCount(String value);
}
