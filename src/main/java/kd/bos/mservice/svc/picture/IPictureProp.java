package kd.bos.mservice.svc.picture;

/**
 * Marks a field property whose value is a picture.
 */
public interface IPictureProp {
}
