package kd.bos.mservice.svc.attach;

/**
 * Marks a field property whose values are attachments.
 */
public interface IAttachmentProp {
}
